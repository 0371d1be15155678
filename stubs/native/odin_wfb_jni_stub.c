/*
 * Stand-in for the native radio library libodin-wfb-jni.so (the RTL8812AU Wi-Fi broadcast driver),
 * which is a device driver and is not rebuilt here. nativeStart reports init complete through
 * OdinJni.onNativeInitComplete() and then blocks until nativeStopNative or
 * nativeStopRadioLifecycleNative; the other natives only record their argument. No traffic is made.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int stop_requested = 0;
static int joystick_fd = -1;
static int endpoint_outputs_enabled = 0;

JNIEXPORT void JNICALL Java_com_jalvabex_odin_OdinJni_nativeSetJoystickFd(JNIEnv *env, jclass cls, jint fd) {
    pthread_mutex_lock(&lock);
    joystick_fd = fd;
    pthread_mutex_unlock(&lock);
    printf("odin-wfb-jni stand-in: joystick fd=%d\n", fd);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_jalvabex_odin_OdinJni_nativeSetEndpointOutputsEnabled(JNIEnv *env, jclass cls, jboolean enabled) {
    pthread_mutex_lock(&lock);
    endpoint_outputs_enabled = enabled ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_jalvabex_odin_OdinJni_nativeStart(JNIEnv *env, jclass cls, jint usb_rx_fd, jint usb_tx_fd,
        jint udp_port, jint ch_channel, jstring usb_device, jint wfb_radio_mode, jstring nv_path) {
    const char *device = usb_device ? (*env)->GetStringUTFChars(env, usb_device, NULL) : NULL;
    const char *nv = nv_path ? (*env)->GetStringUTFChars(env, nv_path, NULL) : NULL;
    printf("odin-wfb-jni stand-in: nativeStart(%d, %d, %d, %d, %s, %d, %s) joystick fd=%d\n", usb_rx_fd, usb_tx_fd,
           udp_port, ch_channel, device ? device : "null", wfb_radio_mode, nv ? nv : "null", joystick_fd);
    fflush(stdout);
    if (device) (*env)->ReleaseStringUTFChars(env, usb_device, device);
    if (nv) (*env)->ReleaseStringUTFChars(env, nv_path, nv);

    pthread_mutex_lock(&lock);
    stop_requested = 0;
    pthread_mutex_unlock(&lock);

    jmethodID init_complete = (*env)->GetStaticMethodID(env, cls, "onNativeInitComplete", "()V");
    if (init_complete) (*env)->CallStaticVoidMethod(env, cls, init_complete);
    if ((*env)->ExceptionCheck(env)) return;

    pthread_mutex_lock(&lock);
    while (!stop_requested) pthread_cond_wait(&stopped, &lock);
    pthread_mutex_unlock(&lock);
}

static void request_stop(JNIEnv *env, jstring reason, const char *which) {
    const char *text = reason ? (*env)->GetStringUTFChars(env, reason, NULL) : NULL;
    printf("odin-wfb-jni stand-in: %s(%s)\n", which, text ? text : "null");
    fflush(stdout);
    if (text) (*env)->ReleaseStringUTFChars(env, reason, text);
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_jalvabex_odin_OdinJni_nativeStopNative(JNIEnv *env, jclass cls, jstring reason) {
    request_stop(env, reason, "nativeStopNative");
}

JNIEXPORT void JNICALL Java_com_jalvabex_odin_OdinJni_nativeStopRadioLifecycleNative(JNIEnv *env, jclass cls, jstring reason) {
    request_stop(env, reason, "nativeStopRadioLifecycleNative");
}
