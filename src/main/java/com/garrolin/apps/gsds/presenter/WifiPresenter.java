/*
 * Reports whether Wi-Fi is connected to a view that is the same object as the given Context,
 * passing the caller's msgWhat back unchanged so the view can tell which check is being answered.
 */
package com.garrolin.apps.gsds.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garrolin.apps.gsds.activity.iview.IWifi;

public class WifiPresenter {
    private IWifi view;
    private Context context;

    public WifiPresenter(Context context) {
        this.context = context;
        if (context instanceof IWifi) {
            this.view = (IWifi) context;
        }
    }

    public void checkWifi(int msgWhat) {
        boolean isConnected = isWifiConnected(context);
        if (isConnected) {
            view.wifiConnected(msgWhat);
        } else {
            view.wifiDisconnected(msgWhat);
        }
    }

    /**
     * Returns false when the connectivity service or its Wi-Fi network info is unavailable;
     * otherwise returns that network's connected state.
     */
    private static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                isConnected = mWiFiNetworkInfo.isConnected();
            }
        }
        return isConnected;
    }

}
