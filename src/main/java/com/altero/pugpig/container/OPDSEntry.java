/*
 * Extends AtomEntry with OPDS catalogue queries for acquisition and buy links, image and thumbnail
 * links, the issued date and a draft flag. Each method runs one XPath query relative to the
 * entry's node through the feed. OPDSFeed registers the dcterms and app prefixes that issuedDate
 * and draft use.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

public class OPDSEntry extends AtomEntry
{
    @Override
    protected Object init()
    {
        return super.init();
    }

    public URL acquisitionLink()
    {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition']/@href");
    }

    public URL acquisitionLinkOfType(String type)
    {
        // The type is placed into the query as given, so only an acquisition link with exactly
        // that type matches.
        return super.urlFromQuery(String.format("atom:link[@rel='http://opds-spec.org/acquisition' and @type='%s']/@href", type));
    }

    public URL acquisitionBuyLink()
    {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition/buy']/@href");
    }

    public URL acquisitionBuyLinkOfType(String type)
    {
        return super.urlFromQuery(String.format("atom:link[@rel='http://opds-spec.org/acquisition/buy' and @type='%s']/@href", type));
    }

    public URL imageLink()
    {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href");
    }

    public URL thumbnailLink()
    {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href");
    }

    public Date issuedDate()
    {
        return super.dateFromQuery("dcterms:issued");
    }

    public boolean draft()
    {
        // The flag is true only when app:draft reads "yes" in any case; for example, "YES" gives
        // true, while "no" or a missing element gives false.
        boolean draft = false;
        String draftString = super.stringFromQuery("app:control/app:draft");
        if (draftString != null)
        {
            draft = (draftString.compareToIgnoreCase("yes") == 0);
        }

        return draft;
    }
}
