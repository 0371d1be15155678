/*
 * Classifies why streaming or the native side is being stopped, and answers two yes/no policy
 * questions per reason with switches over the constant.
 */
package com.jalvabex.odin;

public enum StopReason {
    USER_STOP,
    USB_DETACH,
    APP_FINAL_EXIT,
    NATIVE_FATAL,
    COMMS_LINK_STOP,
    HOTSPOT_STOP,
    ENDPOINT_OUTPUT_DISABLED,
    ACTIVITY_PAUSE,
    ACTIVITY_STOP,
    EXTERNAL_APP_LAUNCH,
    SERVICE_REBIND,
    NO_TETHERED_INTERFACE,
    RADIO_RESTART,
    HARD_RESET,
    USB_ATTACH,
    USB_FD_CHANGED,
    STARTUP_RECOVERY,
    PRESTART_CLEANUP;

    /**
     * True for exactly four reasons: user stop, USB detach, final app exit and native fatal;
     * restarts, resets, pauses and every other constant return false.
     */
    public boolean allowsFinalNativeStop() {
        switch (this) {
            case USER_STOP:
            case USB_DETACH:
            case APP_FINAL_EXIT:
            case NATIVE_FATAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Every constant is listed, so each current value returns true; a newly added constant returns
     * false until it joins the case list.
     */
    public boolean allowsRadioLifecycleStop() {
        switch (this) {
            case USER_STOP:
            case USB_DETACH:
            case APP_FINAL_EXIT:
            case NATIVE_FATAL:
            case COMMS_LINK_STOP:
            case HOTSPOT_STOP:
            case ENDPOINT_OUTPUT_DISABLED:
            case ACTIVITY_PAUSE:
            case ACTIVITY_STOP:
            case EXTERNAL_APP_LAUNCH:
            case SERVICE_REBIND:
            case NO_TETHERED_INTERFACE:
            case RADIO_RESTART:
            case HARD_RESET:
            case USB_ATTACH:
            case USB_FD_CHANGED:
            case STARTUP_RECOVERY:
            case PRESTART_CLEANUP:
                return true;
            default:
                return false;
        }
    }
}
