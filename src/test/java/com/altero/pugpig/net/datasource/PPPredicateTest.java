/*
 * Downloads a feed of four entries and one tombstone before each test, then checks page
 * properties, page lookup by token, and predicates against the document's pages. passing turns a
 * predicate's result into the last letters of the ids of the pages that pass, in page order, so an
 * expected result reads as, for example, "ab". The feed's category data is chosen to test scheme
 * letter case, several terms under one scheme, and pages with no Section category at all.
 */
package com.altero.pugpig.net.datasource;

import static org.junit.Assert.*;

import com.altero.pugpig.example.Example;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Predicate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pages of a downloaded Atom document, against the shipped "Default Predicate" of Section News.
 */
@RunWith(RobolectricTestRunner.class)
public class PPPredicateTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Document document;
    private DocumentExtendedDataSource dataSource;

    @Before
    public void setUp() throws Exception
    {
        Example.startApp();

        // Entry a writes its scheme in lower case, b has two Section terms, c has only Sport and d
        // has no Section, and the tombstone comes first.
        File feed = folder.newFile("feed.xml");
        Files.writeString(feed.toPath(), """
                <feed xmlns="http://www.w3.org/2005/Atom" xmlns:at="http://purl.org/atompub/tombstones/1.0">
                  <at:deleted-entry ref="urn:e" when="2026-02-01T00:00:00Z"/>
                  <entry><id>urn:a</id><link href="a.html"/><category scheme="section" term="News"/><category scheme="Topic" term="X"/></entry>
                  <entry><id>urn:b</id><link href="b.html"/><category scheme="Section" term="News"/><category scheme="Section" term="World"/></entry>
                  <entry><id>urn:c</id><link href="c.html"/><category scheme="Section" term="Sport"/></entry>
                  <entry><id>urn:d</id><link href="d.html"/><category scheme="Topic" term="X"/></entry>
                </feed>""");
        // The page files sit next to feed.xml so the entries' relative links resolve to them.
        for (String page : new String[] { "a", "b", "c", "d" })
            Files.writeString(new File(folder.getRoot(), page + ".html").toPath(), "<html></html>");

        document = (Document)new Document().initWithSourceURL(feed.toURI().toURL(), "application/atom+xml", folder.newFolder().getPath());
        CountDownLatch finished = new CountDownLatch(1);
        NotificationCenter.Observer observer = (name, object, userInfo) -> finished.countDown();
        NotificationCenter.addObserver(Document.DownloadFinishedNotification, observer);
        document.startDownload();
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        NotificationCenter.removeObserver(Document.DownloadFinishedNotification, observer);

        // The Atom document's data source is cast to get properties for each page.
        dataSource = (DocumentExtendedDataSource)document.dataSource();
    }

    /**
     * The pages that pass, by their ids' last letter.
     */
    private String passing(Predicate<Dictionary> predicate)
    {
        StringBuilder pages = new StringBuilder();
        for (int page = 0; page < dataSource.numberOfPages(); page++)
        {
            // Properties are read again for each passing page; substring(4) drops the urn: prefix
            // from a token that prints as urn:b, leaving b.
            if (predicate.test(dataSource.propertiesForPageNumber(page)))
                pages.append(dataSource.propertiesForPageNumber(page).objectForKey("PPUniquePageToken").toString().substring(4));
        }
        return pages.toString();
    }

    private PPUniquePageToken token(String id)
    {
        return (PPUniquePageToken)new PPUniquePageToken().initWithUniqueId(id);
    }

    @Test
    public void pagesOfTheDocumentCarryTheirCategoriesAndToken()
    {
        // The tombstone makes no page, so the four entries give four pages.
        assertEquals(4, dataSource.numberOfPages());
        // Asking with a lower-case section still finds entry b's Section terms, both of them, in
        // order.
        assertEquals(new ArrayList<Object>(Arrays.asList("News", "World")), dataSource.propertiesForPageNumber(1, "section"));
        // Entry d is page 3; an id that no page has gives -1.
        assertEquals(3, PPUniquePageToken.pageNumberForUniquePageToken(token("urn:d"), dataSource));
        assertEquals(-1, PPUniquePageToken.pageNumberForUniquePageToken(token("urn:z"), dataSource));
    }

    @Test
    public void predicatesPassThePagesThatHoldEachValue()
    {
        // The default predicate, Section News, passes a even though a writes its scheme in lower
        // case, and passes b.
        assertEquals("ab", passing(PPPredicate.defaultPredicateForDocument(document)));
        // Every comma-separated pair must hold, so only b, which has both News and World, passes.
        assertEquals("b", passing(PPPredicate.predicateWithPugpigPredicateCommandString("Section#News,Section#World")));
        // The two pages with Topic X pass, and the bare Section term excludes neither of them.
        assertEquals("ad", passing(PPPredicate.predicateWithPugpigPredicateCommandString("Topic#X,Section")));
        // No page has an Edition category, so none pass.
        assertEquals("", passing(PPPredicate.predicateWithPugpigPredicateCommandString("Edition#1")));
    }

    @Test
    public void aPagesDefaultCategoriesOrElseItsTokenMakeItsPredicate()
    {
        // Page a's Section News passes a and b, and page c's Sport passes only c; d has no Section
        // category, so its predicate falls back to its own token and passes just d.
        assertEquals("ab", passing(PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token("urn:a"), document)));
        assertEquals("c", passing(PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token("urn:c"), document)));
        assertEquals("d", passing(PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token("urn:d"), document)));
    }
}
