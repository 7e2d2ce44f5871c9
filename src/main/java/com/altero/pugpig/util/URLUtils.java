/*
 * URL helpers that return null instead of throwing: file URLs from paths, strings resolved against
 * an optional base, and a path's extension.
 */
package com.altero.pugpig.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
    public static URL fileURLWithPath(String path)
    {
        try
        {
            return new File(path).toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    public static URL URLWithString(String string)
    {
        return URLWithString(string, null);
    }

    /**
     * The string resolved against baseURL when one is given; null when no URL can be made.
     */
    public static URL URLWithString(String string, URL baseURL)
    {
        if (string == null)
        {
            return null;
        }

        try
        {
            // With a null base, the string must parse as an absolute URL. With a base whose path
            // is /a/b.html, the string c.css resolves to /a/c.css on the base's host.
            return new URL(baseURL, string);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     * The extension of the path's last component without its dot, "" when it has none.
     */
    public static String URLPathExtension(URL url)
    {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');

        // Example: /a/file.tar.gz gives gz. A dot in a folder name is ignored because only the
        // last component is searched.
        return (dot != -1) ? name.substring(dot + 1) : "";
    }
}
