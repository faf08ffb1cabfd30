// Stand-in for Google Play services' App Indexing API: there is no indexing service here, so
// starting and ending a viewed action do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    /**
     * Returns nothing here. Play services returns a PendingResult for the call.
     */
    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
