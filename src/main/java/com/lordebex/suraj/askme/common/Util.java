package com.lordebex.suraj.askme.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util
{
    /**
     * Only network types 0 and 1 are checked; any exception, such as a null network info, gives
     * false.
     */
    public static boolean isConnectingToInternet(Context con)
    {
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) con
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean mobileConnected = connectivity.getNetworkInfo(0).getState() ==
                    NetworkInfo.State.CONNECTED;
            boolean wifiConnected = connectivity.getNetworkInfo(1).getState() ==
                    NetworkInfo.State.CONNECTED;
            return mobileConnected || wifiConnected;
        } catch (Exception e)
        {
            return false;
        }
    }
}
