/*
 * Callbacks reporting a newer version's name, code, url and description, being current, or an
 * error.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface IVersion {

    void haveNewVersion(String version, int versionCode, String url, String description);
    void isTopVersion();
    void versionError(String msg);
}
