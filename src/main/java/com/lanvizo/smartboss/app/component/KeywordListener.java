package com.lanvizo.smartboss.app.component;

public interface KeywordListener {
   
	/**
	 * Callback for a finished distance calculation; isOk tells whether distance and displayOrder
	 * hold usable values.
	 */
	void onAvailableCalcuateDistance(double distance, double displayOrder, boolean isOk);
}
