/*
 * Turns an Atom feed into pages by reusing the manifest data source's storage. Each live entry
 * goes through addPage in feed order. Its categories are grouped into a dictionary that maps each
 * scheme to a list of terms.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * A page for each entry of a feed that is not a tombstone: its alternate link, its categories by
 * scheme, and a token made from its id.
 */
public class AtomFeedDataSource extends HTMLManifestDataSource
{
    public Object initWithFeed(AtomFeed feed)
    {
        // A null feed gives an empty source rather than an exception.
        int count = (feed != null) ? feed.numberOfEntries() : 0;
        for (int i = 0; i < count; ++i)
        {
            AtomEntry entry = feed.entryAtIndex(i);
            // Skipped entries leave no gap: page i is the i-th kept entry, not entry i of the
            // feed.
            if (!entry.deletedEntry())
            {
                addPage(entry.alternateLink(), entry.uniqueId(), categoriesForEntry(entry));
            }
        }

        return this;
    }

    /**
     * Each category scheme with the list of the entry's terms under it.
     */
    private Dictionary categoriesForEntry(AtomEntry entry)
    {
        Dictionary categories = new Dictionary();

        // Each element is cast to a Dictionary of one category's attribute names to values.
        ArrayList attributes = entry.attributesForNodeFromQuery("atom:category");
        if (attributes != null)
        {
            for (Object attribute : attributes)
            {
                String scheme = (String)((Dictionary)attribute).objectForKey("scheme");
                Object term = ((Dictionary)attribute).objectForKey("term");
                // Categories missing either attribute are dropped. Example: terms a and b under
                // scheme s and term c under scheme t give {s: [a, b], t: [c]}.
                if (scheme != null && term != null)
                {
                    ArrayList terms = (ArrayList)categories.objectForKey(scheme);
                    if (terms == null)
                    {
                        terms = new ArrayList();
                        categories.setObject(terms, scheme);
                    }
                    terms.add(term);
                }
            }
        }

        return categories;
    }
}
