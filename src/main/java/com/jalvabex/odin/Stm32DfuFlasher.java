/*
 * Flashes a firmware image from the app's assets onto a USB device in STM32 DFU mode. The public
 * entry point starts a background thread that opens and claims the DFU interface, reads the
 * transfer size from the raw descriptors and brings the device to idle. It then mass-erases the
 * flash, writes the image block by block from the base flash address, reads it back to compare,
 * and finally leaves DFU. Every step after a DNLOAD, ABORT or erase command polls GETSTATUS until
 * the device reports an idle-like state. Progress and the single completion result are posted to
 * the caller's Handler, never called directly from the worker thread.
 */
package com.jalvabex.odin;

import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public final class Stm32DfuFlasher {
    /**
     * Both methods run on the thread behind the Handler given to flashFirmware; percent is 0 to
     * 100.
     */
    public interface Callback {
        void onProgress(String stage, int percent);
        void onComplete(boolean success, String message);
    }

    private static final String TAG = "Stm32DfuFlasher";

    /**
     * Class, subclass and protocol that identify a DFU-mode interface, as opposed to the runtime
     * DFU protocol.
     */
    private static final int DFU_IFACE_CLASS = 0xFE;
    private static final int DFU_IFACE_SUBCLASS = 0x01;
    private static final int DFU_IFACE_PROTOCOL = 0x02;

    public static final int DFU_DETACH = 0;
    public static final int DFU_DNLOAD = 1;
    public static final int DFU_UPLOAD = 2;
    public static final int DFU_GETSTATUS = 3;
    public static final int DFU_CLRSTATUS = 4;
    public static final int DFU_GETSTATE = 5;
    public static final int DFU_ABORT = 6;

    /**
     * Standard USB bmRequestType values for class requests to an interface: 0xA1 is device-to-host
     * and 0x21 is host-to-device.
     */
    private static final int DFU_REQ_TYPE_IN = 0xA1;
    private static final int DFU_REQ_TYPE_OUT = 0x21;

    private static final int STM32_CMD_MASS_ERASE = 0x41;
    private static final int STM32_CMD_SET_ADDRESS_POINTER = 0x21;

    /**
     * Start address used both for writing and for reading back, so both block sequences cover the
     * same flash range.
     */
    private static final int BASE_FLASH_ADDRESS = 0x08000000;

    private static final int CONTROL_TIMEOUT_MS = 5000;
    private static final int DEFAULT_TRANSFER_SIZE = 1024;
    /**
     * DFU state codes as returned in the bState byte of GETSTATUS and by GETSTATE.
     */
    private static final int DFU_STATE_DFU_IDLE = 0x02;
    private static final int DFU_STATE_DFU_DNLOAD_SYNC = 0x03;
    private static final int DFU_STATE_DFU_DNBUSY = 0x04;
    private static final int DFU_STATE_DFU_DNLOAD_IDLE = 0x05;
    private static final int DFU_STATE_DFU_MANIFEST_SYNC = 0x06;
    private static final int DFU_STATE_DFU_MANIFEST = 0x07;
    private static final int DFU_STATE_DFU_MANIFEST_WAIT_RESET = 0x08;
    private static final int DFU_STATE_DFU_UPLOAD_IDLE = 0x09;
    private static final int DFU_STATE_DFU_ERROR = 0x0A;
    private static final int DFU_GETSTATUS_RESP_LEN = 6;
    private static final int DFU_GETSTATE_RESP_LEN = 1;
    /**
     * Upper bound on GETSTATUS polls per wait; since each poll sleeps at least 10 ms, a device
     * that never goes idle fails after roughly 2 seconds or more.
     */
    private static final int MAX_IDLE_POLLS = 200;

    private Stm32DfuFlasher() {
    }

    /**
     * Returns at once; the work runs on a thread named "stm32-dfu-flash". When the work ends in
     * success, an IOException or a RuntimeException, exactly one onComplete is posted after all
     * progress posts. The steps must stay in this order: erase before write, write before verify,
     * and verify before leaving DFU, which may reset the device.
     */
    public static void flashFirmware(AssetManager assetManager,
                                     UsbManager usbManager,
                                     UsbDevice usbDevice,
                                     String firmwareAssetPath,
                                     String firmwareName,
                                     Handler mainHandler,
                                     Callback callback) {
        new Thread(() -> {
            boolean success = false;
            String resultMessage = "Joystick firmware flashed successfully.";
            UsbDeviceConnection connection = null;
            UsbInterface dfuInterface = null;
            try {
                postProgress(mainHandler, callback, "Opening DFU device", 0);
                // The asset is read before the device is opened, so a missing asset fails without
                // touching USB.
                byte[] firmware = loadFirmwareAsset(assetManager, firmwareAssetPath);
                connection = usbManager.openDevice(usbDevice);
                if (connection == null) {
                    throw new IOException("Unable to open DFU device");
                }

                dfuInterface = findDfuInterface(usbDevice);
                if (dfuInterface == null) {
                    throw new IOException("No DFU interface found");
                }
                if (!connection.claimInterface(dfuInterface, true)) {
                    throw new IOException("Unable to claim DFU interface " + dfuInterface.getId());
                }

                // Chunk size for both writing and read-back; both loops must use the same value so
                // block numbers map to the same flash offsets.
                int transferSize = determineTransferSize(connection);
                Log.i(TAG, "[" + firmwareName + "] transfer size=" + transferSize + " bytes, firmware size=" + firmware.length + " bytes");

                // Clears any leftover error or pending download/upload session so the erase
                // command starts from dfuIDLE.
                recoverToIdle(connection, dfuInterface);
                postProgress(mainHandler, callback, "Erasing flash", 0);
                massErase(connection, dfuInterface);
                waitUntilIdle(connection, dfuInterface, "mass erase");

                postProgress(mainHandler, callback, "Writing firmware", 0);
                writeFirmware(connection, dfuInterface, firmware, transferSize, mainHandler, callback);
                postProgress(mainHandler, callback, "Verifying firmware", 100);
                verifyFirmware(connection, dfuInterface, firmware, transferSize);
                postProgress(mainHandler, callback, "Leaving DFU", 100);
                leaveDfu(connection, dfuInterface);
                postProgress(mainHandler, callback, "Complete", 100);
                success = true;
            } catch (IOException e) {
                Log.e(TAG, "[" + firmwareName + "] DFU flash failed: " + e.getMessage(), e);
                resultMessage = e.getMessage();
                // loadFirmwareAsset wraps every read error in this exact message, and that message
                // is passed to the callback without the generic prefix.
                if (!"Firmware asset not found".equals(resultMessage)) {
                    resultMessage = "Failed to flash joystick firmware: " + resultMessage;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "[" + firmwareName + "] DFU flash failed: " + e.getMessage(), e);
                resultMessage = "Failed to flash joystick firmware: " + e.getMessage();
            } finally {
                // The interface is released only if it was found; closing the connection runs
                // whenever the device was opened, even if claiming failed.
                if (connection != null && dfuInterface != null) {
                    try {
                        connection.releaseInterface(dfuInterface);
                    } catch (Exception e) {
                        Log.w(TAG, "[" + firmwareName + "] Failed to release DFU interface", e);
                    }
                }
                if (connection != null) {
                    connection.close();
                }
            }

            boolean finalSuccess = success;
            String finalMessage = finalSuccess ? resultMessage : resultMessage;
            mainHandler.post(() -> callback.onComplete(finalSuccess, finalMessage));
        }, "stm32-dfu-flash").start();
    }

    /**
     * Reads the whole asset into memory; an empty asset yields an empty array, which makes the
     * write and verify loops do nothing.
     */
    private static byte[] loadFirmwareAsset(AssetManager assetManager, String firmwareAssetPath) throws IOException {
        try (InputStream inputStream = assetManager.open(firmwareAssetPath);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            // Any I/O failure, not only a missing file, surfaces as "Firmware asset not found".
            throw new IOException("Firmware asset not found", e);
        }
    }

    /**
     * Sets the address pointer once; the device then places each block by its number relative to
     * that pointer. For example, 2500 bytes with a 1024-byte transfer size go out as blocks 2, 3
     * and 4 of 1024, 1024 and 452 bytes, reporting 40, 81 and 100 percent.
     */
    private static void writeFirmware(UsbDeviceConnection connection,
                                      UsbInterface dfuInterface,
                                      byte[] firmware,
                                      int transferSize,
                                      Handler mainHandler,
                                      Callback callback) throws IOException {
        setAddressPointer(connection, dfuInterface, BASE_FLASH_ADDRESS);
        // The device must finish processing the command block and return to an idle-like state
        // before the first data block is accepted.
        waitUntilIdle(connection, dfuInterface, "set address pointer");

        // Block 0 carries commands; firmware data blocks start at 2.
        int blockNumber = 2;
        int offset = 0;
        while (offset < firmware.length) {
            int chunkSize = Math.min(transferSize, firmware.length - offset);
            byte[] chunk = Arrays.copyOfRange(firmware, offset, offset + chunkSize);
            writeBlock(connection, dfuInterface, blockNumber, chunk);
            waitUntilIdle(connection, dfuInterface, String.format(Locale.US, "write block %d", blockNumber));
            offset += chunkSize;
            blockNumber++;
            // The offset is widened to long before multiplying by 100 so large images cannot
            // overflow int.
            int percent = (int) ((offset * 100L) / firmware.length);
            postProgress(mainHandler, callback, "Writing firmware", percent);
        }
    }

    /**
     * Reads flash back using the same block numbering as writeFirmware and compares it byte for
     * byte with the image.
     */
    private static void verifyFirmware(UsbDeviceConnection connection,
                                       UsbInterface dfuInterface,
                                       byte[] firmware,
                                       int transferSize) throws IOException {
        setAddressPointer(connection, dfuInterface, BASE_FLASH_ADDRESS);
        waitUntilIdle(connection, dfuInterface, "set address pointer for verify");
        // ABORT takes the device out of the download session that set the address pointer, so the
        // following UPLOAD requests read rather than continue downloading.
        abort(connection, dfuInterface);
        waitUntilIdle(connection, dfuInterface, "prepare upload");

        java.io.ByteArrayOutputStream verifyBuffer = new java.io.ByteArrayOutputStream(firmware.length);
        int blockNumber = 2;
        int remaining = firmware.length;
        while (remaining > 0) {
            int expected = Math.min(transferSize, remaining);
            byte[] blockData = uploadBlock(connection, dfuInterface, blockNumber, expected);
            // A short block would shift every later byte, so the length is checked per block
            // before anything is compared.
            if (blockData.length != expected) {
                throw new IOException("Verify readback length mismatch at block " + blockNumber +
                        ": expected " + expected + " got " + blockData.length);
            }
            verifyBuffer.write(blockData, 0, blockData.length);
            remaining -= blockData.length;
            blockNumber++;
        }

        byte[] verifyData = verifyBuffer.toByteArray();
        if (!Arrays.equals(firmware, verifyData)) {
            // Both arrays have the same length here, because every block length was checked, so
            // this finds the first differing offset for the error message.
            for (int i = 0; i < firmware.length; i++) {
                if (firmware[i] != verifyData[i]) {
                    throw new IOException("Verification failed at byte " + i);
                }
            }
            throw new IOException("Verification failed");
        }

        // Ends the upload session and returns the device to idle before the final leave-DFU
        // download.
        abort(connection, dfuInterface);
        waitUntilIdle(connection, dfuInterface, "finish verify");
    }

    /**
     * Parses the six-byte GETSTATUS reply: byte 0 is the status code, bytes 1 to 3 the poll
     * timeout, byte 4 the state and byte 5 the string index. Any other length is an error.
     */
    private static DfuStatus getStatus(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        byte[] buffer = new byte[DFU_GETSTATUS_RESP_LEN];
        int bytesRead = connection.controlTransfer(
                DFU_REQ_TYPE_IN,
                DFU_GETSTATUS,
                0,
                dfuInterface.getId(),
                buffer,
                buffer.length,
                CONTROL_TIMEOUT_MS
        );
        if (bytesRead != DFU_GETSTATUS_RESP_LEN) {
            throw new IOException("DFU_GETSTATUS failed: ret=" + bytesRead);
        }
        // bwPollTimeout is a 24-bit little-endian value in bytes 1..3.
        int pollMs = (buffer[1] & 0xFF) | ((buffer[2] & 0xFF) << 8) | ((buffer[3] & 0xFF) << 16);
        return new DfuStatus(buffer[0] & 0xFF, pollMs, buffer[4] & 0xFF, buffer[5] & 0xFF);
    }

    private static void clearStatus(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        controlTransferOut(connection, dfuInterface, DFU_CLRSTATUS, 0, null, "DFU_CLRSTATUS");
    }

    private static void abort(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        controlTransferOut(connection, dfuInterface, DFU_ABORT, 0, null, "DFU_ABORT");
    }

    /**
     * Builds the five-byte command block with the address in little-endian order; 0x08000000
     * becomes 0x21, 0x00, 0x00, 0x00, 0x08.
     */
    private static void setAddressPointer(UsbDeviceConnection connection,
                                          UsbInterface dfuInterface,
                                          int address) throws IOException {
        byte[] payload = new byte[] {
                (byte) STM32_CMD_SET_ADDRESS_POINTER,
                (byte) (address & 0xFF),
                (byte) ((address >> 8) & 0xFF),
                (byte) ((address >> 16) & 0xFF),
                (byte) ((address >> 24) & 0xFF)
        };
        // Block number 0 marks the payload as a command rather than flash data.
        writeDnload(connection, dfuInterface, 0, payload, "set address pointer");
    }

    /**
     * Erases all of the flash, so any content outside the new image is lost as well.
     */
    private static void massErase(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        byte[] payload = new byte[] { (byte) STM32_CMD_MASS_ERASE };
        writeDnload(connection, dfuInterface, 0, payload, "mass erase");
    }

    private static void writeBlock(UsbDeviceConnection connection,
                                   UsbInterface dfuInterface,
                                   int blockNumber,
                                   byte[] data) throws IOException {
        writeDnload(connection, dfuInterface, blockNumber, data, "write block " + blockNumber);
    }

    /**
     * Accepts a short read and trims the buffer to the bytes actually received; the caller decides
     * whether that length is acceptable. The status is checked right after each block so a
     * device-side read error stops verification at that block.
     */
    private static byte[] uploadBlock(UsbDeviceConnection connection,
                                      UsbInterface dfuInterface,
                                      int blockNumber,
                                      int expectedBytes) throws IOException {
        byte[] buffer = new byte[expectedBytes];
        int bytesRead = connection.controlTransfer(
                DFU_REQ_TYPE_IN,
                DFU_UPLOAD,
                blockNumber,
                dfuInterface.getId(),
                buffer,
                buffer.length,
                CONTROL_TIMEOUT_MS
        );
        if (bytesRead < 0) {
            throw new IOException("DFU_UPLOAD failed for block " + blockNumber + ": ret=" + bytesRead);
        }
        byte[] blockData = (bytesRead == buffer.length) ? buffer : java.util.Arrays.copyOf(buffer, bytesRead);
        DfuStatus status = getStatus(connection, dfuInterface);
        if (status.status != 0x00) {
            throw new IOException("DFU status error after upload: status=0x" +
                    String.format(Locale.US, "%02X", status.status) +
                    " state=0x" + String.format(Locale.US, "%02X", status.state));
        }
        return blockData;
    }

    /**
     * Polls until the state is one in which the next request may be sent: idle, download-idle,
     * upload-idle, manifest-sync or manifest-wait-reset. The status byte is checked before the
     * state, so any non-OK status fails even when the state looks idle. Between polls it sleeps
     * for the device's requested poll timeout, and at least 10 ms so a zero timeout does not spin.
     */
    private static void waitUntilIdle(UsbDeviceConnection connection,
                                      UsbInterface dfuInterface,
                                      String context) throws IOException {
        for (int i = 0; i < MAX_IDLE_POLLS; i++) {
            DfuStatus status = getStatus(connection, dfuInterface);
            Log.i(TAG, context + " status=0x" + String.format(Locale.US, "%02X", status.status) +
                    " state=0x" + String.format(Locale.US, "%02X", status.state) +
                    " poll=" + status.pollTimeoutMs + "ms iString=" + status.iString);
            if (status.status != 0x00) {
                throw new IOException(context + " failed: device status=0x" +
                        String.format(Locale.US, "%02X", status.status) +
                        " state=0x" + String.format(Locale.US, "%02X", status.state));
            }
            if (status.state == DFU_STATE_DFU_IDLE ||
                    status.state == DFU_STATE_DFU_DNLOAD_IDLE ||
                    status.state == DFU_STATE_DFU_UPLOAD_IDLE ||
                    status.state == DFU_STATE_DFU_MANIFEST_SYNC ||
                    status.state == DFU_STATE_DFU_MANIFEST_WAIT_RESET) {
                return;
            }
            if (status.state == DFU_STATE_DFU_ERROR) {
                throw new IOException(context + " entered DFU error state");
            }
            // For example, a reported poll timeout of 0 sleeps 10 ms and one of 50 sleeps 50 ms.
            sleepQuietly(Math.max(status.pollTimeoutMs, 10));
        }
        throw new IOException("Timed out waiting for DFU idle after " + context);
    }

    /**
     * A zero-length download at block 0 asks the device to manifest and leave DFU. The follow-up
     * status read may fail because the device resets, so every IOException in that part is only
     * logged; this includes the non-OK status thrown inside the try.
     */
    private static void leaveDfu(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        writeDnload(connection, dfuInterface, 0, new byte[0], "leave DFU");
        try {
            DfuStatus status = getStatus(connection, dfuInterface);
            Log.i(TAG, "leave DFU status=0x" + String.format(Locale.US, "%02X", status.status) +
                    " state=0x" + String.format(Locale.US, "%02X", status.state));
            if (status.status != 0x00) {
                throw new IOException("leave DFU failed: device status=0x" + String.format(Locale.US, "%02X", status.status));
            }
            // Waits at least 100 ms for the device to begin manifesting before the connection is
            // released.
            sleepQuietly(Math.max(status.pollTimeoutMs, 100));
        } catch (IOException e) {
            Log.i(TAG, "DFU leave likely triggered device reboot/disconnect: " + e.getMessage());
        }
    }

    /**
     * GETSTATE is used here because it does not advance the state machine. The error state is
     * cleared first. An open download or upload session is aborted, idle is left alone, and any
     * other state, such as busy, is waited out.
     */
    private static void recoverToIdle(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        int state = getState(connection, dfuInterface);
        if (state == DFU_STATE_DFU_ERROR) {
            clearStatus(connection, dfuInterface);
            state = getState(connection, dfuInterface);
        }
        if (state == DFU_STATE_DFU_DNLOAD_IDLE || state == DFU_STATE_DFU_UPLOAD_IDLE) {
            abort(connection, dfuInterface);
            waitUntilIdle(connection, dfuInterface, "abort to idle");
        } else if (state != DFU_STATE_DFU_IDLE) {
            waitUntilIdle(connection, dfuInterface, "recover idle");
        }
    }

    /**
     * Returns the single state byte; any reply length other than one is an error.
     */
    private static int getState(UsbDeviceConnection connection, UsbInterface dfuInterface) throws IOException {
        byte[] buffer = new byte[DFU_GETSTATE_RESP_LEN];
        int bytesRead = connection.controlTransfer(
                DFU_REQ_TYPE_IN,
                DFU_GETSTATE,
                0,
                dfuInterface.getId(),
                buffer,
                buffer.length,
                CONTROL_TIMEOUT_MS
        );
        if (bytesRead != DFU_GETSTATE_RESP_LEN) {
            throw new IOException("DFU_GETSTATE failed: ret=" + bytesRead);
        }
        return buffer[0] & 0xFF;
    }

    /**
     * Used for every DFU_DNLOAD, whether command, data or leave request. The transfer must move
     * exactly the requested number of bytes, and a null payload is sent as zero length.
     */
    private static void writeDnload(UsbDeviceConnection connection,
                                    UsbInterface dfuInterface,
                                    int wValue,
                                    byte[] data,
                                    String context) throws IOException {
        int length = data != null ? data.length : 0;
        int bytesWritten = connection.controlTransfer(
                DFU_REQ_TYPE_OUT,
                DFU_DNLOAD,
                wValue,
                dfuInterface.getId(),
                data,
                length,
                CONTROL_TIMEOUT_MS
        );
        if (bytesWritten != length) {
            throw new IOException(context + " failed: ret=" + bytesWritten + " expected=" + length);
        }
    }

    /**
     * Unlike writeDnload, only a negative return counts as failure, since these requests carry no
     * data.
     */
    private static void controlTransferOut(UsbDeviceConnection connection,
                                           UsbInterface dfuInterface,
                                           int request,
                                           int wValue,
                                           byte[] data,
                                           String context) throws IOException {
        int length = data != null ? data.length : 0;
        int bytesWritten = connection.controlTransfer(
                DFU_REQ_TYPE_OUT,
                request,
                wValue,
                dfuInterface.getId(),
                data,
                length,
                CONTROL_TIMEOUT_MS
        );
        if (bytesWritten < 0) {
            throw new IOException(context + " failed: ret=" + bytesWritten);
        }
    }

    // Reads wTransferSize from the DFU functional descriptor (type 0x21), falling back to the default.
    private static int determineTransferSize(UsbDeviceConnection connection) {
        // Without raw descriptors, the default of 1024 bytes is used.
        byte[] raw = connection.getRawDescriptors();
        if (raw == null) {
            return DEFAULT_TRANSFER_SIZE;
        }
        int index = 0;
        // Walks the descriptors by their length bytes. A zero length or one that runs past the end
        // stops the scan to avoid looping forever or reading out of bounds.
        while (index + 1 < raw.length) {
            int descriptorLength = raw[index] & 0xFF;
            int descriptorType = raw[index + 1] & 0xFF;
            if (descriptorLength <= 0 || index + descriptorLength > raw.length) {
                break;
            }
            if (descriptorType == 0x21 && descriptorLength >= 7) {
                // wTransferSize is little-endian at offsets 5 and 6 of the functional descriptor;
                // for example, 0x00 and 0x04 give 1024. A zero value is skipped and the scan
                // continues.
                int transferSize = (raw[index + 5] & 0xFF) | ((raw[index + 6] & 0xFF) << 8);
                if (transferSize > 0) {
                    return transferSize;
                }
            }
            index += descriptorLength;
        }
        return DEFAULT_TRANSFER_SIZE;
    }

    /**
     * Returns the first interface with the DFU class triple. Otherwise it returns the first
     * interface found, and returns null only when the device has no interfaces.
     */
    private static UsbInterface findDfuInterface(UsbDevice usbDevice) {
        UsbInterface fallback = null;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (fallback == null) {
                fallback = iface;
            }
            if (iface.getInterfaceClass() == DFU_IFACE_CLASS &&
                    iface.getInterfaceSubclass() == DFU_IFACE_SUBCLASS &&
                    iface.getInterfaceProtocol() == DFU_IFACE_PROTOCOL) {
                return iface;
            }
        }
        if (fallback != null) {
            Log.w(TAG, "DFU interface not reported with standard descriptors; using interface 0");
        }
        return fallback;
    }

    /**
     * Posting keeps every callback on the Handler's thread, and posts are delivered in the order
     * the steps run.
     */
    private static void postProgress(Handler mainHandler, Callback callback, String stage, int percent) {
        mainHandler.post(() -> callback.onProgress(stage, percent));
    }

    /**
     * Restores the thread's interrupt flag and turns the interruption into an IOException, so it
     * fails the flash through the normal error path.
     */
    private static void sleepQuietly(int durationMs) throws IOException {
        try {
            Thread.sleep(durationMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("DFU operation interrupted", e);
        }
    }

    /**
     * Holds one parsed GETSTATUS reply; a status of 0 means OK, and iString is only logged.
     */
    private static final class DfuStatus {
        final int status;
        final int pollTimeoutMs;
        final int state;
        final int iString;

        DfuStatus(int status, int pollTimeoutMs, int state, int iString) {
            this.status = status;
            this.pollTimeoutMs = pollTimeoutMs;
            this.state = state;
            this.iString = iString;
        }
    }
}
