/*
 * String helpers: decoding bytes with a named charset, splitting lines, trimming, joining paths
 * and reading a leading integer.
 */
package com.altero.pugpig.util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
    /**
     * Null for null data.
     */
    public static String stringWithData(byte[] data, String encoding)
    {
        return (data != null) ? stringWithData(data, 0, data.length, encoding) : null;
    }

    public static String stringWithData(byte[] data, int offset, int length, String encoding)
    {
        // Charset.forName throws for an unknown or null encoding name instead of falling back to a
        // default.
        return new String(data, offset, length, Charset.forName(encoding));
    }

    /**
     * Splits at \n, \r\n and \r; an empty list for null.
     */
    public static ArrayList componentsSeparatedByNewlineCharacters(String string)
    {
        if (string == null)
        {
            return new ArrayList();
        }

        // \r\n is tried before \r, so a Windows line end splits once. The -1 limit keeps trailing
        // empty strings, so "a\n" gives a list of "a" and an empty string.
        return new ArrayList(Arrays.asList(string.split("\r\n|\r|\n", -1)));
    }

    public static String stringByTrimmingWhitespaceCharacters(String string)
    {
        return string.trim();
    }

    public static String stringByAppendingPathComponent(String path, String component)
    {
        return new File(path, component).getPath();
    }

    /**
     * The integer that the string starts with, after any whitespace; 0 for null or no number.
     */
    public static int stringIntegerValue(String string)
    {
        if (string != null)
        {
            Matcher matcher = LeadingInteger.matcher(string);
            if (matcher.lookingAt())
            {
                return Integer.parseInt(matcher.group(1));
            }
        }

        return 0;
    }

    /**
     * At most nine digits, so the value always fits in an int. For "  42px" the match is 42; for a
     * run of twelve digits, only the first nine are read.
     */
    private static final Pattern LeadingInteger = Pattern.compile("\\s*([+-]?\\d{1,9})");
}
