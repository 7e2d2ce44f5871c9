/*
 * Reads an HTML cache manifest and keeps the resource lines from its cache sections, then resolves
 * them to URLs on request. initWithContentsOfURL reads the bytes, parses them with initWithData
 * and records the URL as the base. cacheURLs resolves each kept line against that base when it is
 * called, so the base should be set first.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifest
{
    public Object initWithContentsOfFile(String filePath)
    {
        return initWithContentsOfURL(URLUtils.fileURLWithPath(filePath));
    }

    public Object initWithContentsOfURL(URL url)
    {
        byte[] data = DataUtils.dataWithContentsOfURL(url);

        // initWithData always returns this, so the base URL is always recorded here.
        Object instance = initWithData(data);
        if (instance != null)
        {
            setBaseURL(url);
        }

        return instance;
    }

    public Object initWithData(byte[] data)
    {
        String manifestString = StringUtils.stringWithData(data, "UTF-8");

        ArrayList lines = StringUtils.componentsSeparatedByNewlineCharacters(manifestString);

        // Empty input, or input whose first line is not a manifest header, leaves cacheLines null.
        if (lines.size() != 0)
        {
            String firstLine = (String)lines.get(0);

            // The header must be exactly "CACHE MANIFEST" or be followed by a space or tab; "CACHE
            // MANIFEST # v2" is accepted, while "CACHE MANIFESTX" is not.
            if (firstLine.startsWith("CACHE MANIFEST") && (firstLine.length() == 14 || isWhitespaceCharacter(firstLine.charAt(14))))
            {
                setCacheLines(new ArrayList());

                // Lines before any section header count as cache entries.
                boolean inCacheLine = true;

                for (int lineIndex = 1;lineIndex < lines.size();++lineIndex)
                {
                    String line = (String)lines.get(lineIndex);

                    line = StringUtils.stringByTrimmingWhitespaceCharacters(line);

                    // Comment lines and blank lines are skipped after trimming.
                    if (!line.startsWith("#") && line.length() != 0)
                    {
                        if (line.equals("CACHE:"))
                        {
                            inCacheLine = true;
                        }
                        else if (line.equals("NETWORK:") || line.equals("FALLBACK:"))
                        {
                            // Entries in the NETWORK and FALLBACK sections are dropped until the
                            // next CACHE: header; any other line, including any other header, is
                            // kept while in a cache section.
                            inCacheLine = false;
                        }
                        else if (inCacheLine)
                        {
                            // Backslashes become forward slashes, so "img\a.png" is stored as
                            // "img/a.png".
                            line = line.replace("\\", "/");
                            cacheLines.add(line);
                        }
                    }
                }
            }
        }

        return this;
    }

    protected Object init()
    {
        return this;
    }

    public void setBaseURL(URL url)
    {
    	baseURL = url;
    }

    public URL baseURL()
    {
        return baseURL;
    }

    public ArrayList cacheURLs()
    {
        ArrayList urls;

        // Returns null when no manifest was parsed, but an empty list for a manifest with no cache
        // entries.
        if (cacheLines == null)
        {
            urls = null;
        }
        else
        {
            urls = new ArrayList(cacheLines.size());

            for (int lineIndex = 0;lineIndex < cacheLines.size();++lineIndex)
            {
                URL url = URLUtils.URLWithString((String)cacheLines.get(lineIndex), baseURL);

                // Lines that URLWithString cannot turn into a URL are left out, so the result may
                // be shorter than cacheLines.
                if (url != null)
                {
                    urls.add(url);
                }
            }
        }

        return urls;
    }

    private void setCacheLines(ArrayList lines)
    {
    	cacheLines = lines;
    }

    private ArrayList cacheLines()
    {
        return cacheLines;
    }

    private boolean isWhitespaceCharacter(char c)
    {
        // Only space and tab count as whitespace after the header.
        return (c == ' ' || c == '\t');
    }

    protected URL baseURL;
    protected ArrayList cacheLines;
}
