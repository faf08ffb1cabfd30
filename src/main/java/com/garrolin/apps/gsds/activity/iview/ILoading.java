/*
 * Two parameterless calls for a view to show or hide itself.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface ILoading {
    void show();
    void hide();
}
