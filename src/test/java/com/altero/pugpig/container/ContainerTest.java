/*
 * Tests the parsers the document types build on: Atom feeds with tombstones, OPDS entries and HTML
 * cache manifests, along with DocumentTypeManager's rule for registering types. Each parser is
 * created with new and then an init call, which returns the object, so the result is cast; a parse
 * failure gives null instead. Relative links resolve against the file the parser read or against
 * the base URL set afterwards.
 */
package com.altero.pugpig.container;

import static org.junit.Assert.*;

import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.util.Dictionary;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void atomFeedGivesEntriesAndTombstonesInOrder() throws Exception
    {
        File file = folder.newFile("feed.xml");
        Files.writeString(file.toPath(), """
                <feed xmlns="http://www.w3.org/2005/Atom" xmlns:at="http://purl.org/atompub/tombstones/1.0">
                  <entry><title>One</title><summary>First</summary><author><name>Ann</name></author><id>urn:1</id>
                    <updated>2026-03-01T10:00:00+01:00</updated><link rel="alternate" href="pages/one.html"/>
                    <category scheme="Section" term="News"/><category scheme="Topic" term="Sport"/><category scheme="Section" term="World"/></entry>
                  <at:deleted-entry ref="urn:9" when="2026-02-01T00:00:00Z"/>
                  <entry><title>Two</title><id>urn:2</id><updated>2026-03-02</updated><link href="two.html"/></entry>
                </feed>""");

        // Reading from a file gives the feed the file's URL as its base, so the relative hrefs
        // below resolve against the temporary folder.
        AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfFile(file.getPath());
        // Three entries: the two entry elements plus the deleted-entry tombstone, in the order
        // they appear in the document.
        assertEquals(3, feed.numberOfEntries());

        AtomEntry one = feed.entryAtIndex(0);
        assertEquals(Arrays.asList("One", "First", "Ann", "urn:1"), Arrays.asList(one.title(), one.summary(), one.author(), one.uniqueId()));
        assertEquals(new URL(file.toURI().toURL(), "pages/one.html"), one.alternateLink());
        // The offset is kept: 10:00 at +01:00 is 09:00 UTC, so the parsed date does not depend on
        // the local zone.
        assertEquals(Instant.parse("2026-03-01T09:00:00Z"), one.updatedDate().toInstant());
        // Terms with a matching scheme are collected in document order, and the Topic category
        // between the two Section ones is skipped.
        assertEquals(Arrays.asList("News", "World"), one.categoriesWithScheme("Section"));
        assertEquals("Sport", one.categoryWithScheme("Topic"));
        assertEquals(3, one.categories().size());
        // When no category has the scheme, the result is null rather than an empty list.
        assertNull(one.categoriesWithScheme("Edition"));
        // The query uses the atom prefix and returns one attribute Dictionary per matching node,
        // in document order.
        assertEquals("Section", ((Dictionary)one.attributesForNodeFromQuery("atom:category").get(0)).objectForKey("scheme"));
        assertFalse(one.deletedEntry());

        // The tombstone keeps its place between the two entries and gives its ref and when values
        // through the deleted accessors.
        AtomEntry tombstone = feed.entryAtIndex(1);
        assertTrue(tombstone.deletedEntry());
        assertEquals("urn:9", tombstone.deletedUniqueId());
        assertEquals(Instant.parse("2026-02-01T00:00:00Z"), tombstone.deletedDate().toInstant());

        AtomEntry two = feed.entryAtIndex(2);
        // The second entry's link has no rel but still counts as the alternate link.
        assertEquals(new URL(file.toURI().toURL(), "two.html"), two.alternateLink());
        // A date with no time part reads as midnight UTC.
        assertEquals(Instant.parse("2026-03-02T00:00:00Z"), two.updatedDate().toInstant());
        // No validity data in the entry gives null.
        assertNull(two.validityDate());

        // Data that is not XML makes the init return null, so callers get no half-built feed.
        assertNull(new AtomFeed().initWithData("no xml".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void opdsEntryGivesItsLinksIssuedDateAndDraftFlag() throws Exception
    {
        // Data parsed from bytes has no base URL until setBaseURL gives one.
        OPDSFeed feed = (OPDSFeed)new OPDSFeed().initWithData("""
                <feed xmlns="http://www.w3.org/2005/Atom" xmlns:dcterms="http://purl.org/dc/terms/" xmlns:app="http://www.w3.org/2007/app">
                  <entry><id>urn:1</id><dcterms:issued>2026-04-01</dcterms:issued><app:control><app:draft>Yes</app:draft></app:control>
                    <link rel="http://opds-spec.org/acquisition" type="application/pdf" href="one.pdf"/>
                    <link rel="http://opds-spec.org/acquisition" type="application/atom+xml" href="one.xml"/>
                    <link rel="http://opds-spec.org/acquisition/buy" type="text/html" href="buy.html"/>
                    <link rel="http://opds-spec.org/image/thumbnail" href="thumb.png"/></entry>
                  <entry><id>urn:2</id></entry>
                </feed>""".getBytes(StandardCharsets.UTF_8));
        // Setting the base after parsing still counts: the links below resolve against this URL.
        feed.setBaseURL(new URL("http://127.0.0.1/store/feed.xml"));

        OPDSEntry entry = feed.entryAtIndex(0);
        // Both acquisition links share a rel, and the type picks the XML one; the buy link has its
        // own rel and is looked up separately.
        assertEquals(new URL("http://127.0.0.1/store/one.xml"), entry.acquisitionLinkOfType("application/atom+xml"));
        assertEquals(new URL("http://127.0.0.1/store/buy.html"), entry.acquisitionBuyLinkOfType("text/html"));
        assertEquals(new URL("http://127.0.0.1/store/thumb.png"), entry.thumbnailLink());
        // A thumbnail link does not count as the image link.
        assertNull(entry.imageLink());
        assertEquals(Instant.parse("2026-04-01T00:00:00Z"), entry.issuedDate().toInstant());
        // A draft value of Yes reads as true; the second entry has no app:control and reads as
        // false.
        assertTrue(entry.draft());
        assertFalse(feed.entryAtIndex(1).draft());
    }

    @Test
    public void htmlManifestKeepsJustItsCacheEntries() throws Exception
    {
        // The lines are joined with CRLF, and the header line has text after it.
        HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithData(String.join("\r\n",
                "CACHE MANIFEST v2", "# a comment", "a.html", "  img\\b.png  ", "", "NETWORK:", "*",
                "FALLBACK:", "/ offline.html", "CACHE:", "c.css").getBytes(StandardCharsets.UTF_8));
        manifest.setBaseURL(new URL("http://127.0.0.1/book/"));

        // Only cache entries are kept, in order: the comment and the blank line are skipped, the
        // surrounding spaces are trimmed, the backslash becomes a slash, the NETWORK and FALLBACK
        // lines are left out, and collecting starts again after CACHE:.
        assertEquals(Arrays.asList(new URL("http://127.0.0.1/book/a.html"), new URL("http://127.0.0.1/book/img/b.png"),
                new URL("http://127.0.0.1/book/c.css")), manifest.cacheURLs());

        // A header that is only a prefix of a longer word is rejected, and so is null data; both
        // leave cacheURLs null.
        assertNull(((HTMLManifest)new HTMLManifest().initWithData("CACHE MANIFESTS\na.html".getBytes(StandardCharsets.UTF_8))).cacheURLs());
        assertNull(((HTMLManifest)new HTMLManifest().initWithData(null)).cacheURLs());
    }

    @Test
    public void documentTypeManagerKeepsTheFirstClassForAType()
    {
        // Other tests may have registered this type already, so registering again must not fail.
        HTMLManifestDocumentType.register();
        DocumentTypeManager manager = DocumentTypeManager.sharedManager();

        // registerClass returns false when the type already has a class, and the first class
        // stays.
        assertFalse(manager.registerClass(AtomFeedDocumentType.class, "text/cache-manifest"));
        assertEquals(HTMLManifestDocumentType.class, manager.delegateForType("text/cache-manifest").getClass());
        // Each lookup creates a new delegate instance; a type with nothing registered gives null.
        assertNotSame(manager.delegateForType("text/cache-manifest"), manager.delegateForType("text/cache-manifest"));
        assertNull(manager.delegateForType("text/plain"));
    }
}
