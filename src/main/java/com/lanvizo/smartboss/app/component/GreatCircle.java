package com.lanvizo.smartboss.app.component;

/**
 * Great-circle distance between two points given in degrees.
 */
public class GreatCircle {

	private static final double EARTH_RADIUS_METRES = 6371000;

	/**
	 * unit 1 gives metres, any other unit kilometres.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2, int unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double metres = EARTH_RADIUS_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return unit == 1 ? metres : metres / 1000;
	}
}
