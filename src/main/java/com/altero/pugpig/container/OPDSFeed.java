/*
 * Extends AtomFeed by also registering the dcterms and app prefixes, and hands out entries as
 * OPDSEntry wrappers.
 */
package com.altero.pugpig.container;

public class OPDSFeed extends AtomFeed
{
    @Override
    protected Object init()
    {
        return super.init();
    }

    @Override
    public Object initWithData(byte[] data)
    {
        Object instance = super.initWithData(data);
        if (instance != null)
        {
            // The extra prefixes are added after the base parse, which only needs the atom and
            // tombstone prefixes to collect entries.
            registerNamespacePrefix("dcterms", "http://purl.org/dc/terms/");
            registerNamespacePrefix("app", "http://www.w3.org/2007/app");
        }

        return instance;
    }

    @Override
    public OPDSEntry entryAtIndex(int index)
    {
        AtomEntry entry = super.entryAtIndex(index);
        // Reuses the base entry's feed and node in a new OPDSEntry.
        return (OPDSEntry)(new OPDSEntry().initWithEntry(entry));
    }
}
