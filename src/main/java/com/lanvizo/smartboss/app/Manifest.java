/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.lanvizo.smartboss.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.lanvizo.smartboss.app.permission.C2D_MESSAGE";
    }
}
