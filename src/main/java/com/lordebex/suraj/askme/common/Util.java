package com.lordebex.suraj.askme.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util
{
    /**
     * Only network types 0 and 1 are checked; a type the device lacks counts as not connected.
     */
    public static boolean isConnectingToInternet(Context con)
    {
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) con
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connectivity.getNetworkInfo(0);
            NetworkInfo wifi = connectivity.getNetworkInfo(1);
            boolean mobileConnected = mobile != null && mobile.getState() ==
                    NetworkInfo.State.CONNECTED;
            boolean wifiConnected = wifi != null && wifi.getState() ==
                    NetworkInfo.State.CONNECTED;
            return mobileConnected || wifiConnected;
        } catch (Exception e)
        {
            return false;
        }
    }
}
