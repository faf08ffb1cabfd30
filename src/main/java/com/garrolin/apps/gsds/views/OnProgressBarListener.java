/*
 * Receives the current progress and the maximum after each incrementProgressBy call.
 */
package com.garrolin.apps.gsds.views;

public interface OnProgressBarListener {
    void onProgressChange(int current, int max);
}
