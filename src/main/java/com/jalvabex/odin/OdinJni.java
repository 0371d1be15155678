package com.jalvabex.odin;

import android.util.Log;

/**
 * JNI bridge to the native odin component.
 * Handles USB Serial WFB Rx/Tx and UDP output.
 */
public class OdinJni {

    private static final String TAG = "OdinJni";

    // Listener for radio activity events
    public interface RadioEventListener {
        void onRxPacket();
        void onTxPacket();
        void onNativeInitComplete();
        void onNativeUsbFatal(String errorType);
    }

    /**
     * Native code invokes these callbacks from its own threads, so the field is volatile to make
     * listener changes visible to them.
     */
    private static volatile RadioEventListener radioEventListener = null;

    // Listener for joystick navigation actions
    public interface JoystickActionListener {
        void onJoystickAction(String action);
    }
    private static volatile JoystickActionListener joystickActionListener = null;

    public static void setRadioEventListener(RadioEventListener listener) {
        radioEventListener = listener;
    }

    public static void setJoystickActionListener(JoystickActionListener listener) {
        joystickActionListener = listener;
    }

    /**
     * Called from native code when joystick nav action buttons are pressed.
     * Null or empty action names are ignored.
     */
    public static void onJoystickActionButton(String action) {
        if (action == null || action.isEmpty()) {
            return;
        }
        Log.i(TAG, "JOYSTICK_ACTION_BUTTON action=" + action);
        // This is a single read of the volatile field, for the same reason as in the radio
        // callbacks.
        JoystickActionListener l = joystickActionListener;
        if (l != null) l.onJoystickAction(action);
    }

    // Called from native code when init completes
    public static void onNativeInitComplete() {
        // The listener is read once into a local, so a concurrent setter clearing it between the
        // check and the call cannot cause a NullPointerException.
        RadioEventListener listener = radioEventListener;
        if (listener != null) {
            listener.onNativeInitComplete();
        }
    }

    // Called from native code when a packet is received
    public static void onRxPacket() {
        RadioEventListener listener = radioEventListener;
        if (listener != null) {
            listener.onRxPacket();
        }
    }

    // Called from native code when a packet is transmitted
    public static void onTxPacket() {
        RadioEventListener listener = radioEventListener;
        if (listener != null) {
            listener.onTxPacket();
        }
    }

    // Called from native code when a fatal USB failure is detected.
    public static void onNativeUsbFatal(String reason) {
        RadioEventListener listener = radioEventListener;
        if (listener != null) {
            listener.onNativeUsbFatal(reason);
        }
    }

    // Give the native side the joystick file descriptor
    public static native void nativeSetJoystickFd(int fd);

    // Enable/disable endpoint data processing in native threads
    public static native void nativeSetEndpointOutputsEnabled(boolean enabled);

    // Initialize native component and start Rx and Tx threads
    public static native void nativeStart(int usbRxFd, int usbTxFd, int udpPort, int chChannel, String usbDevice, int wfbRadioMode, String nvPath);

    // Stop native component
    public static void nativeStop(StopReason reason) {
        nativeStopNative(requireStopReason(reason));
    }

    // Stop native radio lifecycle
    public static void nativeStopRadioLifecycle(StopReason reason) {
        nativeStopRadioLifecycleNative(requireStopReason(reason));
    }

    /**
     * A null reason throws here before any native call. The native side receives the enum
     * constant's name as a string.
     */
    private static String requireStopReason(StopReason reason) {
        if (reason == null) {
            throw new IllegalArgumentException("StopReason is required");
        }
        return reason.name();
    }

    private static native void nativeStopRadioLifecycleNative(String reason);

    private static native void nativeStopNative(String reason);

    static {
        // The library loads when the class is first initialized. Every native method depends on
        // it, and a load failure surfaces as an error at that point.
        System.loadLibrary("odin-wfb-jni");
    }
}
