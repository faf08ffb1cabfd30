// Stand-in for Google Play services' App Indexing entry point: the API token and the indexing
// API that the app hands its client to.
package com.google.android.gms.appindexing;

public final class AppIndex {
    /**
     * A plain string here. In Play services it is an Api object.
     */
    public static final Object API = "AppIndex.API";

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
