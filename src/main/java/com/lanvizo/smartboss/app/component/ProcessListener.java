package com.lanvizo.smartboss.app.component;

/**
 * Called once with the overall success of a processing step.
 */
public interface ProcessListener {
	
	/**
	 * bIsOk: the processing result
	 * */
	void ProcessingResult(boolean bIsOk);
}
