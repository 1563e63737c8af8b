/*
 * Shared constants: a disk cache size, MediaStore image columns, and list length limits.
 */
package com.lanvizo.smartboss.app.utils;

import android.provider.MediaStore;

public class Config {
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes.
	 */
	public final static int DISK_CACHE_SIZE = 1024 * 1024 * 10;
	public final static String[] STORE_IMAGES = {
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.DATE_TAKEN,
		MediaStore.Images.Media.DATA };
	
	/**
	 * Not final, so code can change these limits at runtime.
	 */
	public static int MAX_LIST_SIZE = 1000;
	public static int MAX_SEARCHRESULT_LIST_SIZE = 6;
}
