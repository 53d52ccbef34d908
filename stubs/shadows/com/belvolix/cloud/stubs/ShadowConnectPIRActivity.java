package com.belvolix.cloud.stubs;

import com.belvolix.cloud.activity.ConnectPIRActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native library "HisiLink" (not to be had here): ConnectPIRActivity's static
 * initializer loads it, which can't be done on this host. This shadow replaces only that
 * initializer, doing what it does apart from the load (setting TAG); everything else in the
 * activity runs as written (it extends ShadowActivity, as a shadow of an activity must).
 */
@Implements(ConnectPIRActivity.class)
public class ShadowConnectPIRActivity extends ShadowActivity {

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(ConnectPIRActivity.class, "TAG", ConnectPIRActivity.class.getSimpleName());
    }
}
