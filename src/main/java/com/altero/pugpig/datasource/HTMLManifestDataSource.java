/*
 * Stores pages as two parallel lists, of URLs and of property dictionaries. Both are filled only
 * through addPage, so they keep the same length and share indices. Subclasses such as
 * AtomFeedDataSource reuse this storage.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

/**
 * A page for each CACHE entry of a manifest, with no categories.
 */
public class HTMLManifestDataSource implements DocumentExtendedDataSource
{
    public Object initWithManifest(HTMLManifest manifest)
    {
        ArrayList urls = (manifest != null) ? manifest.cacheURLs() : null;
        if (urls != null)
        {
            for (Object url : urls)
            {
                // The URL string doubles as the page's unique id, so the same URL in a later
                // manifest gives an equal token.
                addPage((URL)url, url.toString(), new Dictionary());
            }
        }

        return this;
    }

    protected void addPage(URL url, String uniqueId, Dictionary properties)
    {
        properties.setObject(new PPUniquePageToken().initWithUniqueId(uniqueId), "PPUniquePageToken");
        pageURLs.add(url);
        pageProperties.add(properties);
    }

    @Override
    public int numberOfPages()
    {
        return pageURLs.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber)
    {
        // A page number out of range throws IndexOutOfBoundsException from the list.
        return pageURLs.get(pageNumber);
    }

    @Override
    public Dictionary propertiesForPageNumber(int pageNumber)
    {
        return pageProperties.get(pageNumber);
    }

    protected ArrayList<URL> pageURLs = new ArrayList<URL>();
    protected ArrayList<Dictionary> pageProperties = new ArrayList<Dictionary>();
}
