/*
 * Detects shakes from accelerometer events and reports them to the registered listener. Each
 * accepted sample must come after a first seeding sample, at least 50 ms after the last one, and
 * outside the cooldown. It yields per-axis changes from the previous accepted sample, scaled by
 * 10, and their combined magnitude, which goes into a short history. An axis fires only when it is
 * enabled, its scaled change exceeds its threshold and isShakeDetected finds the last three
 * magnitudes active. Z is checked before Y, and Y before X. reset re-arms seeding and restarts the
 * cooldown.
 */
package com.tapsdk.tapad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public final class ShakeDetector implements SensorEventListener, ShakeSensorControl {
    public ShakeEventTarget listener;
    public boolean firstSample = true;
    public int accuracy = 2;
    public float lastX;
    public float lastY;
    public float lastZ;
    public float gravityX;
    public float gravityY;
    public float gravityZ;
    public long lastSampleTime;
    public float thresholdX = 30.0f;
    public float thresholdY = 30.0f;
    public float thresholdZ = 30.0f;
    /**
     * All axes start disabled, so no shake event can fire until at least one of these flags is set
     * true.
     */
    public boolean enableX = false;
    public boolean enableY = false;
    public boolean enableZ = false;
    public long lastTriggerTime;
    public int cooldownMillis = 1500;
    /**
     * Combined scaled magnitudes of recent accepted samples, oldest first, capped at 8 entries and
     * cleared on every trigger and reset.
     */
    public final java.util.ArrayList<Float> history = new java.util.ArrayList<>();
    public final int windowSize;

    public ShakeDetector() {
        // 参与判定的最近采样数
        this.windowSize = 3;
    }

    @Override
    public void setListener(ShakeEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long now = System.currentTimeMillis();
            // Samples arriving during the cooldown are dropped before any state changes, so the
            // first sample after it is compared against the last one kept before the trigger.
            if (now - lastTriggerTime < cooldownMillis) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (firstSample) {
                lastX = x;
                lastY = y;
                lastZ = z;
                gravityX = x;
                gravityY = y;
                gravityZ = z;
                firstSample = false;
                lastSampleTime = now;
                return;
            }
            // 采样时间间隔最小 50ms
            if (now - lastSampleTime < 50) {
                return;
            }
            lastSampleTime = now;
            final float alpha = 0.8f; // 低通系数
            final float dalpha = 1 - alpha;
            // Exponential low-pass with weight 0.2 on the new reading: from a gravity estimate of
            // 9.8 and a reading of 10.8, the estimate moves to 0.2*10.8 + 0.8*9.8 = 10.0.
            gravityX = dalpha * x + alpha * gravityX;
            gravityY = dalpha * y + alpha * gravityY;
            gravityZ = dalpha * z + alpha * gravityZ;

            float deltaX = lastX - gravityX;
            float deltaY = lastY - gravityY;
            float deltaZ = lastZ - gravityZ;

            // deltaX subtracts the same updated gravityX, so the gravity terms cancel and this
            // equals |x - lastX|, the raw change since the previous accepted sample, apart from
            // float rounding.
            float linearDeltaX = Math.abs((x - gravityX) - deltaX);
            float linearDeltaY = Math.abs((y - gravityY) - deltaY);
            float linearDeltaZ = Math.abs((z - gravityZ) - deltaZ);

            // Euclidean length of the three changes times 10; changes of 3, 4 and 0 give 5 * 10 =
            // 50.
            float combinedDelta = ((float) Math.sqrt(linearDeltaX * linearDeltaX + linearDeltaY * linearDeltaY + linearDeltaZ * linearDeltaZ)) * 10;

            history.add(combinedDelta);
            if (history.size() > 8) {
                history.remove(0);
            }

            lastX = x;
            lastY = y;
            lastZ = z;

            // Per-axis changes get the same factor of 10 as combinedDelta so they share units with
            // the thresholds; with thresholdZ at 30, a Z change above 3.0 qualifies if Z is
            // enabled and the history check passes.
            float x1 = linearDeltaX * 10;
            float y1 = linearDeltaY * 10;
            float z1 = linearDeltaZ * 10;

            // 判定逻辑
            boolean zExceed = enableZ && z1 > thresholdZ && isShakeDetected();
            boolean yExceed = enableY && y1 > thresholdY && isShakeDetected();
            boolean xExceed = enableX && x1 > thresholdX && isShakeDetected();

            // 依次判断做触发
            if (zExceed) {
                // handle z logic
                float th = thresholdZ; // local variable for direction threshold
                // Recording the trigger time starts the cooldown (1500 ms by default), and
                // clearing the history means three new active samples are needed before the next
                // event; the listener gets code 9 for Z, 8 for Y or 7 for X, the scaled change and
                // the threshold it beat.
                lastTriggerTime = now;
                history.clear();
                if (listener != null) {
                    ((ShakeEventListener) listener).onShakeEvent(9, z1, th);
                }
            } else if (yExceed) {
                // handle y logic
                float th = thresholdY;
                lastTriggerTime = now;
                history.clear();
                if (listener != null) {
                    ((ShakeEventListener) listener).onShakeEvent(8, y1, th);
                }
            } else if (xExceed) {
                // handle x logic
                float th = thresholdX;
                lastTriggerTime = now;
                history.clear();
                if (listener != null) {
                    ((ShakeEventListener) listener).onShakeEvent(7, x1, th);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void reset() {
        firstSample = true;
        // Setting lastTriggerTime to now makes the cooldown apply right after a reset as well, and
        // cooldownMillis goes back to 1500.
        lastTriggerTime = System.currentTimeMillis();
        history.clear();
        this.cooldownMillis = 1500;
    }

    public boolean isShakeDetected() {
        if (history.size() < windowSize) {
            return false;
        }
        // 以最小阈值的一半作为活跃度判定线
        float minThreshold = Math.min(Math.min(thresholdX, thresholdY), thresholdZ);
        // With all thresholds at 30 the activity line is 15; since count can reach at most
        // windowSize (3), the result is true only when each of the last three magnitudes exceeds
        // 15, and fewer than three entries always gives false.
        float activeThreshold = minThreshold * 0.5f;
        int count = 0;
        for (int i = history.size() - windowSize; i < history.size(); i++) {
            if (history.get(i) > activeThreshold) {
                count++;
            }
        }
        return count >= windowSize;
    }
}
