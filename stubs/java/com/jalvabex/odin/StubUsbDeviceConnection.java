package com.jalvabex.odin;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/**
 * Stand-in for an opened USB device under Robolectric: the connection owns a real, open file
 * descriptor (on /dev/null, as no USB hardware is here) that the app hands to the native layer,
 * and closes it on close(). Control transfers go to the device's DFU bootloader stand-in, if any.
 */
@Implements(UsbDeviceConnection.class)
public class StubUsbDeviceConnection extends ShadowUsbDeviceConnection {

    private RandomAccessFile file;
    private int fd = -1;
    /** Set for an STM32 in DFU mode: it answers the control transfers. */
    StubDfuBootloader bootloader;

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return bootloader == null ? -1 : bootloader.controlTransfer(requestType, request, value, buffer, length);
    }

    @Implementation
    protected int getFileDescriptor() throws IOException, ReflectiveOperationException {
        if (file == null) {
            file = new RandomAccessFile("/dev/null", "rw");
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            fd = field.getInt(file.getFD());
        }
        return fd;
    }

    @Implementation
    protected void close() throws IOException {
        if (file != null) file.close();
        file = null;
        fd = -1;
    }

    public boolean isOpen() {
        return file != null;
    }
}
