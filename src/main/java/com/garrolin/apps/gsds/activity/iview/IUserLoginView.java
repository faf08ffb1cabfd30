/*
 * Callbacks for a login outcome: account name on success, message text on failure.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface IUserLoginView {
    void loginSuccess(String username);
    void loginFail(String msg);
}
