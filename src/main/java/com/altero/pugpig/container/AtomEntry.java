/*
 * Wraps one entry node of an AtomFeed and answers questions about it by running XPath queries
 * relative to that node through the feed. The feed owns the parsed document and its registered
 * namespace prefixes, so every lookup here goes through feed.stringFromQuery, urlFromQuery,
 * dateFromQuery or nodesFromQuery. An instance must get its feed and node from initWithFeed or
 * initWithEntry before any query, because otherwise feed is null. The same wrapper also reads
 * tombstone nodes, through deletedEntry, deletedUniqueId and deletedDate.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AtomEntry
{
    /**
     * Copies another entry's feed and node, so an existing entry can be re-wrapped by a subclass
     * such as OPDSEntry.
     */
    public Object initWithEntry(AtomEntry entry)
    {
        return (initWithFeed(entry.feed(), entry.node()));
    }

    /**
     * Returns this so callers can cast the result and use it directly.
     */
    Object initWithFeed(AtomFeed newFeed, Node newNode)
    {
        setFeed(newFeed);
        setNode(newNode);

        return this;
    }

    private void setFeed(AtomFeed newFeed)
    {
        feed = newFeed;
    }

    public AtomFeed feed()
    {
        return feed;
    }

    private void setNode(Node newNode)
    {
        node = newNode;
    }

    public Node node()
    {
        return node;
    }

    public String title()
    {
        return stringFromQuery("atom:title");
    }

    public String summary()
    {
        return stringFromQuery("atom:summary");
    }

    public String author()
    {
        return stringFromQuery("atom:author/atom:name");
    }

    public URL alternateLink()
    {
        return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
    }

    public URL relatedLinkOfType(String type)
    {
        // The type is placed into the query as given; for example "text/html" selects the href of
        // a related link whose type is text/html.
        return urlFromQuery(String.format("atom:link[@rel='related' and @type='%s']/@href", type));
    }

    public Date updatedDate()
    {
        return dateFromQuery("atom:updated");
    }

    public Date publishedDate()
    {
        return dateFromQuery("atom:published");
    }

    public Date validityDate()
    {
        return dateFromQuery("dcterms:valid");
    }

    public String uniqueId()
    {
        return stringFromQuery("atom:id");
    }

    /**
     * Returns null, not an empty list, when the entry has no category elements.
     */
    public ArrayList categories()
    {
        return categoriesWithScheme(null);
    }

    public String category()
    {
        return categoryWithScheme(null);
    }

    public ArrayList categoriesWithScheme(String scheme)
    {
        ArrayList arrayList = null;

        String xpathQuery;

        if (scheme != null)
        {
            xpathQuery = String.format("atom:category[@scheme='%s']", scheme);
        }
        else
        {
            xpathQuery = "atom:category";
        }

        // Categories are searched relative to this entry's node, so categories of other entries
        // are never included.
        Node[] nodes = feed.nodesFromQuery(xpathQuery, node);
        if (nodes != null && nodes.length != 0)
        {
            int nodesCount = nodes.length;
            int i;
            arrayList = new ArrayList(nodesCount);
            for (i = 0; i < nodesCount; ++i)
            {
                Node node = nodes[i];
                // The loop's node is a category element, and @term is read from that element
                // rather than from the entry.
                String category = feed.stringFromQuery("@term", node);
                arrayList.add(category);
            }
        }

        return arrayList;
    }

    /**
     * Takes the first term in document order, or null when no category matches the scheme.
     */
    public String categoryWithScheme(String scheme)
    {
        String category = null;

        ArrayList categories = categoriesWithScheme(scheme);
        if (categories != null && categories.size() > 0)
        {
            category = (String)categories.get(0);
        }

        return category;
    }

    public boolean deletedEntry()
    {
        // Tombstones come from the at:deleted-entry match in AtomFeed, so this tells them apart
        // from ordinary entries by local name.
        return node.getLocalName().equals("deleted-entry");
    }

    public String deletedUniqueId()
    {
        // For a tombstone, @ref and @when are attributes of the deleted-entry node itself.
        return stringFromQuery("@ref");
    }

    public Date deletedDate()
    {
        return dateFromQuery("@when");
    }

    public String stringFromQuery(String xpathQuery)
    {
        return feed.stringFromQuery(xpathQuery, node);
    }

    public URL urlFromQuery(String xpathQuery)
    {
        return feed.urlFromQuery(xpathQuery, node);
    }

    public Date dateFromQuery(String xpathQuery)
    {
        return feed.dateFromQuery(xpathQuery, node);
    }
    
    /**
     * Builds one Dictionary for each matched node that has at least one attribute with both a name
     * and a value; nodes without such attributes add nothing, so list positions need not match
     * node positions. For example, two matches where the first has href and type and the second
     * has no attributes give a list holding one dictionary. When nothing matches, the result is
     * null.
     */
    public ArrayList attributesForNodeFromQuery(String xpathQuery)
    {
        ArrayList attributes = null;
    
        Node[] nodes = feed.nodesFromQuery(xpathQuery, node);

        if (nodes != null && nodes.length != 0)
        {
            int nodesCount = nodes.length;
            int i;
        
            for (i = 0; i < nodesCount; ++i)
            {
                Node node = nodes[i];

                Dictionary attributeDictionary = null;
			
                NamedNodeMap attribMap = node.getAttributes();
                // iterate thru all attributes of the node:
                for (int j = 0; j < attribMap.getLength(); j++)
                {
                    Attr attr = (Attr)attribMap.item(j);
                    
                    String attribName  = attr.getName();
                    String attribValue = attr.getValue();
                    
                    if (attribName != null && attribValue != null)
                    {
                        // The dictionary, and the list itself, are only created once a usable
                        // attribute is found.
                        if (attributeDictionary == null)
                        {
                            if (attributes == null)
                            {
                                attributes = new ArrayList(nodesCount);
                            }
                            
                            attributeDictionary = new Dictionary();
                            attributes.add(attributeDictionary);
                        }

                        attributeDictionary.setObject(attribValue, attribName);
                    }
                }
            }
        }

        return attributes;
    }

    /**
     * No setup is needed here; feed and node are set through initWithFeed.
     */
    protected Object init()
    {
        return this;
    }

    protected AtomFeed feed;
    protected Node node;
}
