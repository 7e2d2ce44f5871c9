/*
 * Parses bytes into a namespace-aware DOM and answers XPath queries on it. Queries return nodes,
 * text, URLs resolved against an optional base URL, or dates. initWithData must succeed before the
 * document-wide query is used. The XPath object is built on the first query and bound to a
 * namespace context that reads the prefix map on each lookup. Queries must use registered
 * prefixes, whatever prefixes the XML itself declares.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A namespace-aware DOM of an XML document, queried with XPath. Prefixes are looked up at each
 * query, so one registered after parsing serves the queries that follow.
 */
public class XMLDOMParser
{
    protected Object init()
    {
        return this;
    }

    /**
     * Null for missing data or data that is no XML.
     */
    public Object initWithData(byte[] data)
    {
        // Returning null instead of this tells the caller that no DOM was built. The object itself
        // is then left without a document.
        if (data == null)
        {
            return null;
        }

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed XPath steps such as atom:category would never
            // match.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors reach the catch below instead of standard error.
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            Helper.Log("XML not parsed: %s", e);
            return null;
        }

        return this;
    }

    public void registerNamespacePrefix(String prefix, String uri)
    {
        namespaces.put(prefix, uri);
    }

    public void setBaseURL(URL url)
    {
        baseURL = url;
    }

    public URL baseURL()
    {
        return baseURL;
    }

    public Node[] nodesFromQuery(String xpathQuery)
    {
        return nodesFromQuery(xpathQuery, document);
    }

    /**
     * The nodes matched from contextNode, or null when the query can't be evaluated.
     */
    public Node[] nodesFromQuery(String xpathQuery, Node contextNode)
    {
        if (xpath == null)
        {
            xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaceContext);
        }

        try
        {
            // An expression that does not select nodes, such as a count, fails the node-set
            // conversion and gives null, just as a syntax error does.
            NodeList list = (NodeList)xpath.evaluate(xpathQuery, contextNode, XPathConstants.NODESET);
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; ++i)
            {
                nodes[i] = list.item(i);
            }
            return nodes;
        }
        catch (XPathExpressionException e)
        {
            return null;
        }
    }

    /**
     * The text of the first node matched, null when none is.
     */
    public String stringFromQuery(String xpathQuery, Node contextNode)
    {
        Node[] nodes = nodesFromQuery(xpathQuery, contextNode);

        // getTextContent joins the text of all descendants, so for an element it includes its
        // children's text.
        return (nodes != null && nodes.length != 0) ? nodes[0].getTextContent() : null;
    }

    public URL urlFromQuery(String xpathQuery, Node contextNode)
    {
        String string = stringFromQuery(xpathQuery, contextNode);

        // Whitespace is trimmed before resolving, so a link written on its own indented line still
        // parses. Relative text with no base URL set gives null.
        return (string != null) ? URLUtils.URLWithString(string.trim(), baseURL) : null;
    }

    /**
     * Reads a date-time with its offset, such as 2026-03-01T10:00:00Z, or a date alone (taken at
     * midnight UTC); null for anything else.
     */
    public Date dateFromQuery(String xpathQuery, Node contextNode)
    {
        String string = stringFromQuery(xpathQuery, contextNode);
        if (string == null)
        {
            return null;
        }

        string = string.trim();
        try
        {
            // A value with a time but no offset fails both this parse and the date-only one, and
            // gives null.
            return Date.from(OffsetDateTime.parse(string).toInstant());
        }
        catch (DateTimeParseException e)
        {
            try
            {
                return Date.from(LocalDate.parse(string).atStartOfDay(ZoneOffset.UTC).toInstant());
            }
            catch (DateTimeParseException e2)
            {
                return null;
            }
        }
    }

    private final NamespaceContext namespaceContext = new NamespaceContext()
    {
        @Override
        public String getNamespaceURI(String prefix)
        {
            String uri = namespaces.get(prefix);
            // An unregistered prefix thus resolves to no namespace instead of failing the lookup.
            return (uri != null) ? uri : XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(String namespaceURI)
        {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI)
        {
            return null;
        }
    };

    protected HashMap<String, String> namespaces = new HashMap<String, String>();
    /**
     * Null until initWithData succeeds. nodesFromQuery without a context node needs it.
     */
    protected Document document;
    protected XPath xpath;
    protected URL baseURL;
}
