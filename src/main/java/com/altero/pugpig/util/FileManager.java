/*
 * A single static helper that reads a file's length through java.io.File.
 */
package com.altero.pugpig.util;

import java.io.File;

public class FileManager
{
    /**
     * The size in bytes, 0 for a missing file.
     */
    public static long fileSize(String path)
    {
        return new File(path).length();
    }
}
