/*
 * Stand-in for the constants class of the AWS S3 uploader sample, which no registry serves:
 * the app calls only getPictureBucket(), the bucket its pictures go to.
 */
package com.amazonaws.demo.s3uploader;

public class Constants {

	private static final String PICTURE_BUCKET = "smartboss-pictures";

	public static String getPictureBucket() {
		return PICTURE_BUCKET;
	}
}
