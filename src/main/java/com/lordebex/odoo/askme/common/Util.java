package com.lordebex.odoo.askme.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

    /**
     * Method to know status of network
     * @param context
     * @return true if app has active network to communicate with server, else returns false
     */
    public static boolean isConnectingToInternet(Context context) {
        boolean isConnected = false;

        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isMobileConnected = mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED;
            boolean isWifiConnected = wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED;

            isConnected = isMobileConnected || isWifiConnected;
        } catch (Exception e) {
            return false;
        }

        return isConnected;
    }
}
