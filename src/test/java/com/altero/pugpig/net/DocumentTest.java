/*
 * Downloads documents written into a temporary site folder, and once served over a local HTTP
 * server, and checks what each Document fetches, caches and posts. Every download gets a new,
 * empty cache folder. downloadAgain listens to one document's notifications until it finishes, and
 * meanwhile records the URL of each page update and each document whose data source became ready.
 * The tests count those updates to show that each resource is fetched once, that unchanged or
 * not-modified resources are not posted again, and that failures end the download with a cause.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.*;

import com.altero.pugpig.example.Example;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.NotificationCenter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root folder of the written files, which the relative links in the pages and feeds resolve
     * against.
     */
    private File site;
    /**
     * Copy-on-write lists, because notifications can arrive on threads other than the test's.
     */
    private final List<URL> updates = new CopyOnWriteArrayList<URL>();
    /**
     * Unlike updates, this list is never cleared, so it collects every document that became ready
     * during the test.
     */
    private final List<Object> readyDocuments = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() throws Exception
    {
        // Starting the library first registers the document types that initWithSourceURL looks up.
        Example.startApp();
        site = folder.newFolder("site");
    }

    private URL write(String name, String content) throws Exception
    {
        File file = new File(site, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        // The file URL lets a Document read the site straight from disk.
        return file.toURI().toURL();
    }

    /**
     * Each page names its own manifest in its html tag; page2 puts the attribute on a second line,
     * uses single quotes and a capitalised file name, and shared.png is listed in both manifests,
     * so a repeat fetch would show up.
     */
    private URL writeBook() throws Exception
    {
        write("page1.html", "<html manifest=\"page1.manifest\"><body>1</body></html>");
        write("page1.manifest", "CACHE MANIFEST\na.css\nshared.png\n");
        write("page2.html", "<html lang=\"en\"\n manifest='Page2.manifest'><body>2</body></html>");
        write("Page2.manifest", "CACHE MANIFEST\nb.css\nshared.png\n");
        write("a.css", "a");
        write("b.css", "b");
        write("shared.png", "png");
        // The top manifest's URL is the document's source.
        return write("book.manifest", "CACHE MANIFEST\npage1.html\npage2.html\n");
    }

    private Document download(URL source, String type) throws Exception
    {
        // A new folder for each document keeps an earlier download's cache from counting.
        Document document = (Document)new Document().initWithSourceURL(source, type, folder.newFolder().getPath());
        downloadAgain(document);
        return document;
    }

    /**
     * Runs a download to its end, keeping the page updates it posts.
     */
    private void downloadAgain(Document document) throws Exception
    {
        // Cleared so the list holds only this run's updates.
        updates.clear();
        CountDownLatch finished = new CountDownLatch(1);
        NotificationCenter.Observer observer = (name, object, userInfo) -> {
            // Notifications about any other document are ignored.
            if (object != document)
                return;
            if (name.equals(Document.PageUpdateNotification))
                updates.add((URL)userInfo.objectForKey("URL"));
            else if (name.equals(Document.DataSourceReadyNotification))
                readyDocuments.add(object);
            else
                finished.countDown();
        };
        List<String> names = Arrays.asList(Document.PageUpdateNotification, Document.DataSourceReadyNotification, Document.DownloadFinishedNotification);
        for (String name : names)
            NotificationCenter.addObserver(name, observer);

        document.startDownload();
        // The test fails if the download has not finished within 30 seconds.
        assertTrue(finished.await(30, TimeUnit.SECONDS));

        // Removing the observer stops a later download in the same test from counting down this
        // latch or adding to the lists.
        for (String name : names)
            NotificationCenter.removeObserver(name, observer);
    }

    @Test
    public void cacheManifestDocumentFetchesEveryPageAndAssetOnce() throws Exception
    {
        Document document = download(writeBook(), "text/cache-manifest");

        assertFalse(document.downloadFailed());
        assertEquals(1.0f, document.downloadProgress(), 1e-6);
        assertEquals(7, updates.size());
        // The set has the same size as the list, so no URL was posted twice, shared.png included.
        assertEquals(7, new HashSet<URL>(updates).size());
        for (String name : new String[] { "book.manifest", "page1.html", "page1.manifest", "Page2.manifest", "a.css", "b.css", "shared.png" })
            assertNotNull(name, document.cache().dataForURL(new URL(site.toURI().toURL(), name)));

        DocumentDataSource dataSource = document.dataSource();
        assertEquals(2, dataSource.numberOfPages());
        // Pages follow the order in the book manifest, and a page's URL is its cache URL, not its
        // site URL.
        assertEquals(document.cache().cacheURLForURL(new URL(site.toURI().toURL(), "page2.html")), dataSource.urlForPageNumber(1));
    }

    @Test
    public void notModifiedKeepsTheCopiesAndPostsNoUpdates() throws Exception
    {
        writeBook();
        List<String> conditionalRequests = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back when the source URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(site, exchange.getRequestURI().getPath());
            // Every conditional request gets 304 and no body, so a second run can only keep its
            // cached copies.
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since"))
            {
                conditionalRequests.add(exchange.getRequestURI().getPath());
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(304, -1);
            }
            else
            {
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "text/plain");
                exchange.sendResponseHeaders(200, file.length());
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            exchange.close();
        });
        server.start();
        try
        {
            Document document = download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/book.manifest"), "text/cache-manifest");
            // The first run sends no If-Modified-Since, because its cache is empty.
            assertEquals(7, updates.size());
            assertTrue(conditionalRequests.isEmpty());

            downloadAgain(document);
            assertFalse(document.downloadFailed());
            // Eight conditional requests, one for each file in the book: book.manifest, the two
            // pages, their two manifests, a.css, b.css and shared.png.
            assertEquals(8, conditionalRequests.size());
            // 304 answers post no updates, and the two pages still come from the cached copies.
            assertTrue(updates.isEmpty());
            assertEquals(2, document.dataSource().numberOfPages());
        }
        finally
        {
            server.stop(0);
        }
    }

    private void writeZip(String name, String entryName) throws Exception
    {
        // Each zip holds one entry whose bytes are its own name, so the content check can tell
        // which zip a page came from.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, name))))
        {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(entryName.getBytes());
        }
    }

    @Test
    public void atomDocumentDownloadsAndUnzipsItsEnclosures() throws Exception
    {
        writeZip("issue1.zip", "issue1/index.html");
        writeZip("issue2.zip", "issue2/index.html");
        URL feed = write("feed.xml", """
                <feed xmlns="http://www.w3.org/2005/Atom">
                  <entry><id>urn:1</id><updated>2026-03-01T00:00:00Z</updated><link href="issue1/index.html"/>
                    <link rel="enclosure" type="application/zip" length="30" href="issue1.zip"/></entry>
                  <entry><id>urn:2</id><updated>2026-03-01T00:00:00Z</updated><link href="issue2/index.html"/>
                    <link rel="enclosure" type="application/zip" length="70" href="issue2.zip"/></entry>
                </feed>""");

        Document document = download(feed, "application/atom+xml");

        assertFalse(document.downloadFailed());
        assertEquals(1.0f, document.downloadProgress(), 1e-6);
        // An Atom document posts DataSourceReadyNotification before it finishes.
        assertTrue(readyDocuments.contains(document));
        URL page = new URL(feed, "issue2/index.html");
        // The unzipped entry is cached under its URL relative to the feed, the same URL the
        // entry's page link names.
        assertArrayEquals("issue2/index.html".getBytes(), document.cache().dataForURL(page));
        assertEquals(2, document.dataSource().numberOfPages());
        assertEquals(document.cache().cacheURLForURL(page), document.dataSource().urlForPageNumber(1));
    }

    private URL writeFeed(String secondUpdated) throws Exception
    {
        // Only the second entry's updated value changes, so a test can make that entry alone
        // newer.
        return write("feed.xml", """
                <feed xmlns="http://www.w3.org/2005/Atom">
                  <entry><id>urn:1</id><updated>2026-03-01T00:00:00Z</updated><link href="one.html"/>
                    <link rel="related" type="text/cache-manifest" href="one.manifest"/></entry>
                  <entry><id>urn:2</id><updated>%s</updated><link rel="alternate" href="two.html"/></entry>
                </feed>""".formatted(secondUpdated));
    }

    @Test
    public void atomDocumentFetchesAgainOnlyWhatIsNewer() throws Exception
    {
        write("one.html", "<html><body>1</body></html>");
        write("one.manifest", "CACHE MANIFEST\none.css\n");
        write("one.css", "c");
        write("two.html", "<html><body>2</body></html>");
        URL feed = writeFeed("2026-03-01T00:00:00Z");

        Document document = download(feed, "application/atom+xml");
        // The first run fetches the first page, its related manifest and that manifest's CSS, plus
        // the second page; a set is compared because the order is not fixed.
        assertEquals(new HashSet<URL>(Arrays.asList(new URL(feed, "one.html"), new URL(feed, "one.manifest"), new URL(feed, "one.css"),
                new URL(feed, "two.html"))), new HashSet<URL>(updates));
        assertEquals(1.0f, document.downloadProgress(), 1e-6);
        assertEquals(2, document.dataSource().numberOfPages());

        // An unchanged feed leads to no new fetches.
        downloadAgain(document);
        assertTrue(updates.isEmpty());

        writeFeed("2026-03-05T00:00:00Z");
        downloadAgain(document);
        // After the second entry's date moves later, only its page is posted again, and the first
        // entry's files are not.
        assertEquals(Arrays.asList(new URL(feed, "two.html")), updates);
    }

    @Test
    public void failuresEndTheDownloadWithTheirCause() throws Exception
    {
        URL feed = write("feed.xml", """
                <feed xmlns="http://www.w3.org/2005/Atom">
                  <entry><id>urn:1</id><title>No page</title></entry>
                  <entry><id>urn:2</id><link href="missing.html"/></entry>
                </feed>""");
        Document document = download(feed, "application/atom+xml");
        assertTrue(document.downloadFailed());
        // The test expects cause -4 for this feed, and -1 both for a truncated feed and for a
        // cache-manifest source that does not exist.
        assertEquals(-4, document.downloadFailureCause());

        document = download(write("bad.xml", "<feed"), "application/atom+xml");
        assertTrue(document.downloadFailed());
        assertEquals(-1, document.downloadFailureCause());

        document = download(new URL(feed, "missing.manifest"), "text/cache-manifest");
        assertTrue(document.downloadFailed());
        assertEquals(-1, document.downloadFailureCause());
        // The missing manifest posts no page updates at all.
        assertTrue(updates.isEmpty());
    }
}
