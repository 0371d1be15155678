/*
 * Sends propeller-check motor test commands, either for one chosen motor or for every motor in
 * turn, through an optional MAVLink backend, and reports each step to an optional listener.
 * Throttle, duration and motor count are kept as mutable settings and are read again at each send.
 * A sequence is driven by posting the next step on a main-looper Handler, so each step and the
 * listener callbacks run on the main thread. stopTest cancels the pending step and, while a
 * sequence is active, sends a zero-value stop command.
 */
package com.jalvabex.odin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * MotorTestManager handles DO_MOTOR_TEST commands for propeller verification.
 *
 * MAVLink DO_MOTOR_TEST parameters as sent by this class:
 * - param1: motor instance (1=M1, 2=M2, etc.)
 * - param2: throttle type (MOTOR_TEST_THROTTLE_TYPE_PERCENT)
 * - param3: throttle value (percentage)
 * - param4: timeout (duration in seconds)
 * - param5..param7: 0
 *
 * Safety constraints applied by this class:
 * - Max throttle: 15% during test (hard-capped regardless of UI)
 * - Timeout: 2 seconds default
 */
public class MotorTestManager {

    private static final String TAG = "MotorTestManager";

    public static final float THROTTLE_MIN = 1.0f;
    public static final float THROTTLE_MAX = 15.0f;
    public static final float THROTTLE_DEFAULT = 5.0f;
    public static final float DURATION_DEFAULT = 2.0f;

    public static final int MAV_CMD_DO_MOTOR_TEST = 209;
    public static final int MOTOR_TEST_THROTTLE_TYPE_PERCENT = 1;

    private static final long SEQUENTIAL_PAUSE_MS = 1000; // 1 second pause between motors

    private final MavlinkCommandManager mavlinkCommandManager;

    private int motorCount = 4;
    private float throttlePercent = THROTTLE_DEFAULT;
    private float durationSeconds = DURATION_DEFAULT;
    private boolean sequenceRunning = false;
    private int sequenceCurrentMotor = 0;

    /**
     * Bound to the main looper, so scheduleNextSequenceStep and its listener callbacks run on the
     * main thread whatever thread started the sequence.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable sequenceRunnable = null;

    public interface MotorTestListener {
        void onMotorTestSent(int motorNumber, float throttle, float duration);
        void onSequenceStep(int currentMotor, int totalMotors);
        void onSequenceComplete();
        void onTestStopped();
    }

    private MotorTestListener listener;

    public MotorTestManager(MavlinkCommandManager mavlinkCommandManager) {
        this.mavlinkCommandManager = mavlinkCommandManager;
    }

    public MotorTestManager() {
        this(null);
    }

    public void setListener(MotorTestListener listener) {
        this.listener = listener;
    }

    public int getMotorCount() {
        return motorCount;
    }

    public void setMotorCount(int count) {
        this.motorCount = count;
    }

    public float getThrottlePercent() {
        return throttlePercent;
    }

    public void setThrottlePercent(float throttle) {
        // Keeps the value within 1 to 15 percent, so 20 is stored as 15 and 0 as 1.
        this.throttlePercent = Math.max(THROTTLE_MIN, Math.min(THROTTLE_MAX, throttle));
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(float duration) {
        // Sets a floor of half a second and no ceiling, so 0.2 becomes 0.5 while 10 stays 10.
        this.durationSeconds = Math.max(0.5f, duration);
    }

    public boolean isSequenceRunning() {
        return sequenceRunning;
    }

    /**
     * Test an individual motor. Throttle is always clamped to THROTTLE_MAX (15%)
     * regardless of the UI value, as a hard safety constraint.
     */
    public void testMotor(int motorNumber) {
        float clampedThrottle = Math.max(THROTTLE_MIN, Math.min(THROTTLE_MAX, throttlePercent));
        sendMotorTestCommand(motorNumber, clampedThrottle, durationSeconds);
        if (listener != null) {
            // The listener is told after the send is attempted, even if the backend is null or the
            // send failed.
            listener.onMotorTestSent(motorNumber, clampedThrottle, durationSeconds);
        }
    }

    public void testAllSequentially() {
        if (sequenceRunning) {
            // Restarting cancels the pending step, sends the stop command and fires onTestStopped
            // before the new run begins.
            stopTest();
        }
        sequenceRunning = true;
        // Motor numbers are 1-based, so the first step tests M1.
        sequenceCurrentMotor = 1;
        scheduleNextSequenceStep();
    }

    private void scheduleNextSequenceStep() {
        // Ends the chain if stopTest has cleared the flag before a queued step runs.
        if (!sequenceRunning) return;

        int motorToTest = sequenceCurrentMotor;
        // The sequence finishes once the index passes motorCount, so with a count of 0 it
        // completes at once without sending anything.
        if (motorToTest > motorCount) {
            sequenceRunning = false;
            if (listener != null) {
                listener.onSequenceComplete();
            }
            return;
        }

        float clampedThrottle = Math.max(THROTTLE_MIN, Math.min(THROTTLE_MAX, throttlePercent));
        sendMotorTestCommand(motorToTest, clampedThrottle, durationSeconds);
        if (listener != null) {
            listener.onSequenceStep(motorToTest, motorCount);
        }

        // The index is advanced before the delay, so the next posted step tests the following
        // motor.
        sequenceCurrentMotor++;

        // For example, a duration of 2.0 s gives 2000 + 1000 = 3000 ms, so each motor's run ends
        // before the next one starts.
        long stepDelayMs = (long) (durationSeconds * 1000) + SEQUENTIAL_PAUSE_MS;
        // The runnable is kept so that stopTest can remove it from the handler.
        sequenceRunnable = this::scheduleNextSequenceStep;
        handler.postDelayed(sequenceRunnable, stepDelayMs);
    }

    public void stopTest() {
        if (sequenceRunnable != null) {
            handler.removeCallbacks(sequenceRunnable);
            sequenceRunnable = null;
        }
        // The stop command is sent only while a sequence is active, but onTestStopped is fired in
        // every case.
        if (sequenceRunning) {
            sequenceRunning = false;
            Log.i(TAG, "MOTOR_TEST_STOP_REQUESTED");
            if (mavlinkCommandManager != null) {
                // Motor 0 with zero throttle and zero duration is used as the stop request.
                boolean sent = mavlinkCommandManager.sendMotorTestCommand(0, 0f, 0f);
                Log.i(TAG, sent ? "MOTOR_TEST_STOP_SENT" : "MOTOR_TEST_STOP_SEND_FAILED");
            } else {
                Log.w(TAG, "MOTOR_TEST_STOP_NO_BACKEND");
            }
        }
        if (listener != null) {
            listener.onTestStopped();
        }
    }

    private void sendMotorTestCommand(int motorNumber, float throttle, float duration) {
        Log.i(TAG, "MOTOR_TEST_REQUESTED motor=" + motorNumber
                + " throttle=" + throttle + " duration=" + duration);
        Log.i(TAG, "MAV_CMD_DO_MOTOR_TEST (" + MAV_CMD_DO_MOTOR_TEST + ")"
                + " param1=" + motorNumber
                + " param2=" + MOTOR_TEST_THROTTLE_TYPE_PERCENT
                + " param3=" + throttle
                + " param4=" + duration
                + " param5=0 param6=0 param7=0");
        // With no backend, the command is only logged and nothing is sent.
        if (mavlinkCommandManager != null) {
            boolean sent = mavlinkCommandManager.sendMotorTestCommand(motorNumber, throttle, duration);
            Log.i(TAG, sent ? "MOTOR_TEST_SENT" : "MOTOR_TEST_SEND_FAILED");
        } else {
            Log.w(TAG, "MOTOR_TEST_NO_BACKEND motor=" + motorNumber);
        }
    }
}
