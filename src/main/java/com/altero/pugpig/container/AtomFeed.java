/*
 * Parses an Atom document through the XMLDOMParser base and collects its entries for indexed
 * access. Loading from a file path or URL reads the bytes, parses them, and records the URL as the
 * base URL only if parsing returned an instance. Parsing registers the atom and tombstone prefixes
 * and stores every feed-level entry and deleted-entry node. entryAtIndex wraps one of them in a
 * new AtomEntry bound to this feed.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class AtomFeed extends XMLDOMParser
{
    @Override
    protected Object init()
    {
        return super.init();
    }

    public Object initWithContentsOfFile(String filePath)
    {
        return initWithContentsOfURL(URLUtils.fileURLWithPath(filePath));
    }

    public Object initWithContentsOfURL(URL url)
    {
        byte[] data = DataUtils.dataWithContentsOfURL(url);

        Object instance = initWithData(data);
        if (instance != null)
        {
            // The base URL is only recorded for a successful parse.
            setBaseURL(url);
        }

        return instance;
    }

    @Override
    public Object initWithData(byte[] data)
    {
        Object instance = super.initWithData(data);
        if (instance != null)
        {
            registerNamespacePrefix("atom", "http://www.w3.org/2005/Atom");
            registerNamespacePrefix("at", "http://purl.org/atompub/tombstones/1.0");

            // The union keeps live and deleted entries in one array in document order, so entry
            // indices follow the file.
            setEntries(nodesFromQuery("/atom:feed/atom:entry|/atom:feed/at:deleted-entry"));
        }

        return instance;
    }

    void setEntries(Node[] newEntries)
    {
        entries = newEntries;
    }

    Node[] entries()
    {
        return entries;
    }

    public int numberOfEntries()
    {
        // Reports zero when no entries were stored.
        return (entries != null) ? entries.length : 0;
    }

    public AtomEntry entryAtIndex(int index)
    {
        // There is no bounds check: an index outside 0 to numberOfEntries()-1 throws
        // ArrayIndexOutOfBoundsException, and each call builds a new wrapper.
        Node node = entries[index];

        return (AtomEntry)new AtomEntry().initWithFeed(this, node);
    }

    protected Node[] entries;
}
