/*
 * Two callbacks, each taking text, for a registration's success or failure.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface IUserRegisterView {
    void registerSuccess(String s);
    void registerFail(String s);
}
