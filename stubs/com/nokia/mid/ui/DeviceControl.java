/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl),
 * which no registry serves. The emulated phone has no backlight or vibra
 * motor: the calls are taken and nothing is switched.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("level " + level);
        }
    }

    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException("freq " + freq + ", duration " + duration);
        }
    }

    public static void stopVibra() {
    }
}
