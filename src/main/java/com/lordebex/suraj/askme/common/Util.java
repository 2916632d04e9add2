/*
 * Reports network connectivity for the app by asking the platform ConnectivityManager about its
 * mobile and wifi networks.
 */
package com.lordebex.suraj.askme.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util
{
    /**
     * Only the mobile and wifi networks are checked; a type the device lacks counts as not connected.
     */
    public static boolean isConnectingToInternet(Context context)
    {
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean mobileConnected = mobile != null && mobile.getState() ==
                    NetworkInfo.State.CONNECTED;
            boolean wifiConnected = wifi != null && wifi.getState() ==
                    NetworkInfo.State.CONNECTED;
            // Either network in the CONNECTED state is enough; connecting or any other state
            // counts as offline.
            return mobileConnected || wifiConnected;
        } catch (Exception e)
        {
            // Any failure while querying, such as a missing connectivity service, is treated as no
            // connection.
            return false;
        }
    }
}
