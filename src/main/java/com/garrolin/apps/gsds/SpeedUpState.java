/*
 * Four states for a speed-up operation; nothing here reads them.
 */
package com.garrolin.apps.gsds;

enum SpeedUpState {
    Normal,
    Loading,
    Success,
    StopLoading
}
