package com.norveria.stubs;

import android.app.Application;

/**
 * The Robolectric host's application (robolectric.properties): the app declares none, and this one
 * only puts in place, once per process, the device part the host lacks, the AndroidKeyStore
 * provider stand-in.
 */
public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
    }
}
