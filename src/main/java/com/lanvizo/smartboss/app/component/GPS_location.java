package com.lanvizo.smartboss.app.component;

/**
 * The last known position; 0, 0 until a fix arrives.
 */
public class GPS_location {

	private double mLatitude;
	private double mLongitude;

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
