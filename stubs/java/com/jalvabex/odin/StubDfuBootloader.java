package com.jalvabex.odin;

import java.util.Arrays;

/**
 * Stand-in for an STM32 in its DFU (DfuSe) bootloader: answers the class requests that an opened
 * connection receives (GETSTATUS, GETSTATE, CLRSTATUS, ABORT, DNLOAD commands for mass erase and
 * set-address, DNLOAD data blocks, UPLOAD) with DFU states, and keeps the flash in memory so that
 * a read-back returns what was written. corruptReadAt makes read-backs flip one byte.
 */
public final class StubDfuBootloader {

    static final int FLASH_BASE = 0x08000000;
    private static final int TRANSFER_SIZE = 1024;   // the flasher's default wTransferSize
    private static final int STATE_IDLE = 2, STATE_DNLOAD_IDLE = 5, STATE_MANIFEST_WAIT_RESET = 8,
            STATE_UPLOAD_IDLE = 9, STATE_ERROR = 10;
    private static final int DNLOAD = 1, UPLOAD = 2, GETSTATUS = 3, CLRSTATUS = 4, GETSTATE = 5, ABORT = 6;

    public final byte[] flash = new byte[256 * 1024];
    /** Index of the flash byte that read-backs return inverted, or -1. */
    public volatile int corruptReadAt = -1;
    private int state = STATE_IDLE;
    private int status = 0;
    private int addressPointer = FLASH_BASE;

    public synchronized int controlTransfer(int requestType, int request, int value, byte[] buffer, int length) {
        switch (request) {
            case GETSTATUS:
                buffer[0] = (byte) status;
                buffer[1] = buffer[2] = buffer[3] = 0;
                buffer[4] = (byte) state;
                buffer[5] = 0;
                return 6;
            case GETSTATE:
                buffer[0] = (byte) state;
                return 1;
            case CLRSTATUS:
            case ABORT:
                status = 0;
                state = STATE_IDLE;
                return 0;
            case DNLOAD:
                return download(value, buffer, length);
            case UPLOAD:
                int offset = addressPointer - FLASH_BASE + (value - 2) * TRANSFER_SIZE;
                for (int i = 0; i < length; i++) {
                    buffer[i] = offset + i == corruptReadAt ? (byte) ~flash[offset + i] : flash[offset + i];
                }
                state = STATE_UPLOAD_IDLE;
                return length;
            default:
                return -1;
        }
    }

    private int download(int block, byte[] data, int length) {
        if (length == 0) {
            // Leaving DFU: the device waits for the reset that would start the new firmware
            state = STATE_MANIFEST_WAIT_RESET;
            return 0;
        }
        if (block == 0 && data[0] == 0x41) {
            Arrays.fill(flash, (byte) 0xFF);
        } else if (block == 0 && data[0] == 0x21 && length == 5) {
            addressPointer = (data[1] & 0xFF) | (data[2] & 0xFF) << 8 | (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 24;
        } else if (block >= 2) {
            System.arraycopy(data, 0, flash, addressPointer - FLASH_BASE + (block - 2) * TRANSFER_SIZE, length);
        } else {
            status = 0x0A;   // errUNKNOWN
            state = STATE_ERROR;
            return length;
        }
        state = STATE_DNLOAD_IDLE;
        return length;
    }
}
