package com.norveria.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the part of android.app.NativeActivity.onCreate that loads the engine, which the
 * Robolectric host cannot run (it needs the device's dex class loader). It runs Activity.onCreate
 * and loads the library named by the activity's android.app.lib_name meta-data, as the device
 * does; that library is the engine stand-in built from stubs/engine. Registered in
 * robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
        ActivityInfo info;
        try {
            info = nativeActivity.getPackageManager().getActivityInfo(
                    nativeActivity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException error) {
            throw new RuntimeException("Error getting activity info", error);
        }
        String library = info.metaData == null ? null
                : info.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
        // Unlike NativeActivity.onCreate, this creates no native window callbacks and calls no
        // native entry function. It only loads the library, falling back to "main" as the real
        // class does.
        System.loadLibrary(library == null ? "main" : library);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
