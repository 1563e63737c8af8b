package com.lanvizo.smartboss.app.utils;

import com.lanvizo.smartboss.app.component.GCMEntry;

/**
 * Push state shared by the screens: the last push received, until a screen has handled it.
 */
public class CommonUtilities {

	public static GCMEntry mGcmMessage;
}
