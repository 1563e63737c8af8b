/*
 * Gets one location fix from the network provider and reports it through a callback, keeping the
 * last fix in a shared singleton. getGPS first copies the cached latitude and longitude into the
 * caller's holder, then registers a listener. On its first update the listener stores the fix,
 * updates the holder, unregisters itself and calls onAvailableCalculateDistance with true. When
 * the network provider is off, the callback fires at once with zeros and false.
 */
package com.lanvizo.smartboss.app.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.lanvizo.smartboss.app.utils.Utils;

public class GPS {
    private static GPS mInstance;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private double mLat,mLon;


    public static GPS getInstance() {
        if (mInstance == null)
            mInstance = new GPS();
        return mInstance;
    }

    public void getGPS(final Context context,final GPS_location gpsLocation,final KeywordListener listener){
        Log.i("GPS", "START GET GPS");
        // Until a fix has arrived, mLat and mLon are 0.0, so the caller's holder starts at 0, 0.
        gpsLocation.setLatitude(mLat);
        gpsLocation.setLongitude(mLon);
        if(mLocationManager!=null){
            // A request still waiting for a fix gives way to this caller's.
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
        // Always true here, since the block above clears any earlier manager.
        if(mLocationManager==null){
            mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new LocationListener(){
                private String TAG = "gps";

                @Override
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                    Log.i("GPS", "onLocationChanged");
                    mLat = location.getLatitude();
                    mLon = location.getLongitude();
                    gpsLocation.setLatitude(location.getLatitude());
                    gpsLocation.setLongitude(location.getLongitude());
                    // Unregistering after the first fix makes each request one-shot; a later fix
                    // needs another getGPS call.
                    mLocationManager.removeUpdates(mLocationListener);
                    mLocationListener = null;
                    mLocationManager = null;
                    listener.onAvailableCalculateDistance(mLat, mLon,true);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.w(TAG,"onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.w(TAG,"onProviderEnabled");

                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.w(TAG,"onProviderDisabled");
                }
            };
        }
        // Only the network provider is asked, using the minimum time and distance from Utils; the
        // GPS provider is never requested.
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Register the listener with the Location Manager to receive location updates
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Utils.MIN_TIME, Utils.MIN_DISTANCE, mLocationListener);
        }else{
            // False tells the listener that no fix will come; gpsLocation still holds the cached
            // values copied at the start.
            mLocationListener = null;
            mLocationManager = null;
            listener.onAvailableCalculateDistance(0, 0, false);
        }
    }
}
