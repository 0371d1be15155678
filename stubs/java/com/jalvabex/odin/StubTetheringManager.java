package com.jalvabex.odin;

import android.net.TetheringInterface;
import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Stand-in for Android's tethering service under Robolectric: a registered callback is told of
 * one tethered Wi-Fi interface, named by the setting odin.tether.iface (a system property;
 * default odin-hs0, the hotspot interface that stubs/netns/bin/java-in-netns makes).
 */
@Implements(value = TetheringManager.class, minSdk = 30)
public class StubTetheringManager {

    public static final String IFACE_SETTING = "odin.tether.iface";

    @Implementation
    protected void registerTetheringEventCallback(Executor executor, TetheringManager.TetheringEventCallback callback) {
        String iface = System.getProperty(IFACE_SETTING, "odin-hs0");
        executor.execute(() -> callback.onTetheredInterfacesChanged(
                Collections.singleton(new TetheringInterface(TetheringManager.TETHERING_WIFI, iface))));
    }

    @Implementation
    protected void unregisterTetheringEventCallback(TetheringManager.TetheringEventCallback callback) {
    }
}
