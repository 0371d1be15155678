package com.jalvabex.odin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * Stand-in for the parts of Android around the app under Robolectric: it creates OdinService
 * and lets the activity bind to it, starts MainActivity, delivers the service starts that the
 * app asks for, points the map's tiles at a StubTileServer, gives the video SurfaceView a
 * surface, plugs and unplugs stand-in USB devices (with the system's broadcasts) and runs
 * the main looper in real time so that the app's threads can work.
 */
public final class OdinHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<OdinService> service;
    public final ActivityController<MainActivity> activityController;
    public final MainActivity activity;
    public final StubTileServer tiles;
    private int startId;

    private OdinHost() {
        try {
            tiles = StubTileServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        service = Robolectric.buildService(OdinService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OdinService.class), service.get().onBind(null));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        deliverServiceStarts();
        createSurface(activity.findViewById(R.id.sv_video_primary));
    }

    /** The window system's part: a SurfaceView gets a real Surface and its surfaceCreated call. */
    private static void createSurface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Starts the app; devices attached before this are found by the service at its start. */
    public static OdinHost start() {
        return new OdinHost();
    }

    public static StubUsbManager usb() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** Plugs a device in (before start: already attached when the app starts). */
    public static void plugIn(UsbDevice device, boolean permission) {
        usb().addOrUpdateUsbDevice(device, permission);
    }

    public void attach(UsbDevice device, boolean permission) {
        plugIn(device, permission);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        deliverServiceStarts();
    }

    public void detach(UsbDevice device) {
        usb().removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    public void grant(UsbDevice device) throws Exception {
        usb().answerPermission(device, true);
        idle();
    }

    /** Hands each service start that the app asked for to the service, as Android would. */
    public void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (OdinService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about millis of real time. */
    public void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the condition holds or timeoutMs passes; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs; t += 50) {
            if (condition.getAsBoolean()) return true;
            run(50);
        }
        return condition.getAsBoolean();
    }

    public void stop() {
        activityController.pause().stop().destroy();
        service.destroy();
        tiles.close();
    }
}
