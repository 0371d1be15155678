/*
 * Foreground service that finds the RTL8812AU radio and the STM joystick among USB devices, gets
 * permission for each, opens it, hands its file descriptor to RadioController, and then starts the
 * controller and its watchdog. Devices reach handleDevice by three routes: the device list at
 * creation, an attach intent given to onStartCommand, and a granted permission broadcast. The
 * service holds at most one open connection per device kind. RadioController reports back through
 * the RadioEventListener methods, which pass events to the screen registered through LocalBinder;
 * a fatal USB report also closes the radio on the main thread.
 */
package com.jalvabex.odin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Foreground service that owns the radio: it asks for USB permission, opens the RTL8812AU radio
 * and the STM joystick, hands their file descriptors to the RadioController and passes radio
 * events on to the bound screen.
 */
public class OdinService extends Service implements RadioEventListener {

    private static final String TAG = "OdinService";
    /**
     * Action of a start intent that carries a newly attached device in EXTRA_DEVICE.
     */
    static final String ACTION_USB_NOTIFY_ATTACHED = "com.jalvabex.odin.USB_NOTIFY_ATTACHED";
    /**
     * The system sends this back through the PendingIntent built in handleDevice, carrying the
     * permission result.
     */
    static final String ACTION_USB_PERMISSION = "com.jalvabex.odin.USB_PERMISSION";
    private static final String CHANNEL_ID = "odin_radio";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    /**
     * Main-thread handler, also given to RadioController; it moves the fatal close off the
     * reporting thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UsbManager usbManager;
    private RadioController radioController;
    private RadioKeyLibraryManager keyLibrary;
    /**
     * Each connection stays open while the controller uses its file descriptor. It is closed when
     * replaced, when the radio closes, and in onDestroy.
     */
    private UsbDeviceConnection radioConnection;
    private UsbDeviceConnection joystickConnection;
    /**
     * Volatile because the binder sets it on the caller's thread while radio events read it,
     * including the fatal report from the native thread.
     */
    private volatile RadioEventListener screenListener;

    /**
     * In-process binder: the bound screen gets the controller and the key library and registers
     * itself for events; setting null stops the forwarding.
     */
    public class LocalBinder extends Binder {
        RadioController getRadioController() {
            return radioController;
        }

        RadioKeyLibraryManager getKeyLibrary() {
            return keyLibrary;
        }

        void setScreenListener(RadioEventListener listener) {
            screenListener = listener;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Both handled actions carry the device in EXTRA_DEVICE; a broadcast without one is
            // ignored.
            if (device == null) return;
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Permission is now held, so handleDevice goes past the request and opens the
                    // device.
                    handleDevice(device);
                } else {
                    Log.w(TAG, "USB permission denied for " + device.getDeviceName());
                    // For a refused radio, only the warning above is logged.
                    if (UsbReceiver.isStmJoystick(device)) {
                        // A refused joystick no longer holds the radio back
                        radioController.setJoystickBlocked(false);
                        // Started here because the joystick no longer blocks the controller.
                        radioController.start();
                        onRadioError("joystick USB permission denied; the radio runs without it");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
                    && radioController.isSameOpenRadioDevice(device)) {
                // Only the radio the controller has open is closed; other detached devices are
                // ignored here.
                closeRadio(device, StopReason.USB_DETACH, null);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // These three are created before the receiver is registered and before the device scan,
        // since both of those reach radioController.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        keyLibrary = new RadioKeyLibraryManager(this);
        radioController = new RadioController(this, mainHandler, this);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Exported so the system's detach broadcast arrives; the permission intent is addressed to
        // this package with setPackage.
        registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        startInForeground();
        // Devices plugged in before the app started send no attach broadcast
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            handleDevice(device);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        if (intent != null && ACTION_USB_NOTIFY_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) handleDevice(device);
        }
        // START_STICKY lets the system restart a killed service with a null intent, which the
        // check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no late broadcast reaches a controller that is stopping.
        unregisterReceiver(usbReceiver);
        // The controller stops before the connections close, so its file descriptors stay open
        // until it has stopped.
        radioController.stop(StopReason.APP_FINAL_EXIT);
        if (radioConnection != null) radioConnection.close();
        if (joystickConnection != null) joystickConnection.close();
        super.onDestroy();
    }

    private void startInForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel, so this can repeat on
        // every start; IMPORTANCE_LOW shows the notification without sound.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void handleDevice(UsbDevice device) {
        boolean radio = UsbReceiver.isRtl8812au(device);
        boolean joystick = UsbReceiver.isStmJoystick(device);
        // Any other USB device is ignored.
        if (!radio && !joystick) return;
        if (!usbManager.hasPermission(device)) {
            // Without permission, the controller is told what is waiting (a pending radio or a
            // blocked joystick) and the system is asked. The grant returns through usbReceiver,
            // which calls this method again.
            if (radio) radioController.onRadioUsbPermissionPending(device);
            if (joystick) radioController.setJoystickBlocked(true);
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast; both device kinds use request code 0.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
            return;
        }
        // A radio the controller already has open is not opened a second time.
        if (radio && radioController.isSameOpenRadioDevice(device)) return;
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "Unable to open " + (radio ? "radio " : "joystick ") + device.getDeviceName());
            return;
        }
        if (radio) {
            // The previous connection of the same kind is closed before it is replaced.
            if (radioConnection != null) radioConnection.close();
            radioConnection = connection;
            radioController.onRadioUsbOpened(device, connection.getFileDescriptor());
        } else {
            if (joystickConnection != null) joystickConnection.close();
            joystickConnection = connection;
            radioController.setJoystickFd(connection.getFileDescriptor());
            // Clears the block that was set while the joystick's permission was pending.
            radioController.setJoystickBlocked(false);
        }
        // Runs after either device opens: the boot key path is resolved again, then the controller
        // and its watchdog are started.
        radioController.setKeyPath(keyLibrary.resolveBootKeyPath());
        radioController.start();
        radioController.startWatchdog();
    }

    private void closeRadio(UsbDevice device, StopReason reason, String fatalType) {
        // The controller is told before the connection closes; fatalType is null for a detach.
        // Clearing the field keeps onDestroy from closing the same connection again.
        radioController.onRadioUsbClosed(device, reason, fatalType);
        if (radioConnection != null) {
            radioConnection.close();
            radioConnection = null;
        }
    }

    // ── RadioEventListener: the service acts first where it must, then tells the screen ──

    @Override
    public void onUsbDetached(UsbDevice device) {
        // Reads the volatile once so the null check and the call use the same listener; every
        // forwarder below does the same.
        RadioEventListener l = screenListener;
        if (l != null) l.onUsbDetached(device);
    }

    @Override
    public void onUsbFatal(String reason) {
        // Reported from the native thread, which the close joins: close from the main thread
        mainHandler.post(() -> closeRadio(null, StopReason.NATIVE_FATAL, reason));
        RadioEventListener l = screenListener;
        if (l != null) l.onUsbFatal(reason);
    }

    @Override
    public void onUsbReattached(UsbDevice device) {
        RadioEventListener l = screenListener;
        if (l != null) l.onUsbReattached(device);
    }

    @Override
    public void onUsbPermissionRequired(UsbDevice device) {
        RadioEventListener l = screenListener;
        if (l != null) l.onUsbPermissionRequired(device);
    }

    @Override
    public void onRadioStateChanged(RadioState from, RadioState to) {
        // State changes pass straight through; the service keeps no copy of them.
        RadioEventListener l = screenListener;
        if (l != null) l.onRadioStateChanged(from, to);
    }

    @Override
    public void onRadioHealthChanged(RadioHealth health) {
        RadioEventListener l = screenListener;
        if (l != null) l.onRadioHealthChanged(health);
    }

    @Override
    public void onPacketStats(long rxPps, long txPps) {
        RadioEventListener l = screenListener;
        if (l != null) l.onPacketStats(rxPps, txPps);
    }

    @Override
    public void onRadioRestarting(String reason) {
        RadioEventListener l = screenListener;
        if (l != null) l.onRadioRestarting(reason);
    }

    @Override
    public void onRadioRecovered() {
        RadioEventListener l = screenListener;
        if (l != null) l.onRadioRecovered();
    }

    @Override
    public void onRadioError(String message) {
        RadioEventListener l = screenListener;
        if (l != null) l.onRadioError(message);
    }

    @Override
    public void onRadioConfigChanged(RadioConfig config) {
        RadioEventListener l = screenListener;
        if (l != null) l.onRadioConfigChanged(config);
    }
}
