package com.lanvizo.smartboss.app.component;

public interface KeywordListener {
   
	/**
	 * Callback for a finished location fix, to calculate distances from; isAvailable tells whether
	 * latitude and longitude hold usable values.
	 */
	void onAvailableCalculateDistance(double latitude, double longitude, boolean isAvailable);
}
