// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the backlight, which only keeps the level it was given.
package com.nokia.mid.ui;

public class DeviceControl
{

    /**
     * Light is ignored here; Nokia's selects which light.
     */
    public static void setLights(int light, int level)
    {
        lightLevel = level;
    }

    private static int lightLevel;
}
