/*
 * Static helpers for debug logging under the tag Pugpig and for construction by reflection.
 */
package com.altero.pugpig.util;

import android.util.Log;

public class Helper
{
    public static void Log(String format, Object... args)
    {
        // String.format runs before logging, so a format that does not match its arguments throws
        // here.
        Log.d("Pugpig", String.format(format, args));
    }

    /**
     * A new instance through the class's no-argument constructor, or null when it can't be made.
     */
    public static Object constructClass(Class cls)
    {
        try
        {
            return cls.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            Log("Cannot construct %s: %s", cls.getName(), e);
            return null;
        }
    }
}
