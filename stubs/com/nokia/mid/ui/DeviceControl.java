// Stand-in for the Nokia UI API's DeviceControl, which the phone itself provides: the vibra goes
// to the emulator's device.
package com.nokia.mid.ui;

import org.microemu.device.DeviceFactory;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        DeviceFactory.getDevice().vibrate((int) duration);
    }
}
