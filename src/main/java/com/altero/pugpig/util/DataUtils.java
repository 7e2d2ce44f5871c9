/*
 * Byte helpers: reading a URL or a file fully into memory, writing bytes to a file, and packing a
 * float into four big-endian bytes and back.
 */
package com.altero.pugpig.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class DataUtils
{
    /**
     * Null when the URL can't be read.
     */
    public static byte[] dataWithContentsOfURL(URL url)
    {
        if (url == null)
        {
            return null;
        }

        try (InputStream stream = url.openStream())
        {
            // Reads everything into memory at once, so it suits only content small enough to hold
            // whole.
            return stream.readAllBytes();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static byte[] dataWithContentsOfFile(String path)
    {
        // Goes through a file URL, so a missing file shows up as an IOException and gives null.
        return dataWithContentsOfURL(URLUtils.fileURLWithPath(path));
    }

    /**
     * Makes the file's folder when it is missing.
     */
    public static boolean writeToFile(byte[] data, String path)
    {
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();

        try
        {
            Files.write(file.toPath(), data);
            return true;
        }
        catch (IOException e)
        {
            Helper.Log("Cannot write %s: %s", path, e);
            return false;
        }
    }

    public static byte[] dataWithFloat(float value)
    {
        // ByteBuffer is big-endian by default, so floatFromData on these four bytes returns the
        // same value.
        return ByteBuffer.allocate(Float.BYTES).putFloat(value).array();
    }

    /**
     * 0 for null or short data.
     */
    public static float floatFromData(byte[] data)
    {
        return (data != null && data.length >= Float.BYTES) ? ByteBuffer.wrap(data).getFloat() : 0;
    }
}
