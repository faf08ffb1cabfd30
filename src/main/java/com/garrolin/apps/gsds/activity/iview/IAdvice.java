/*
 * Callbacks delivering result text for a feedback submission or its login.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface IAdvice {
    void adviceSuccess(String s);

    void adviceError(String s);

    void adviceLoginSuccess(String s);

    void adviceLoginError(String s);
}
