/*
 * Two callbacks, each carrying an int type, for connecting and disconnecting.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface IWifi {
    void wifiConnected(int type);
    void wifiDisconnected(int type);
}
