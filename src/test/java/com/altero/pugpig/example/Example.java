/*
 * startApp starts the library the way Android does when an app starts, and the other tests call it
 * before they use the library. run needs startApp first, so that the document types exist when the
 * Document is built. It then starts the download and blocks until the finished notification
 * arrives, and only after that reads progress, failure and the data source's pages. Each page's
 * properties go to the optional predicate, so the output shows which pages it passes.
 */
package com.altero.pugpig.example;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ProviderInfo;

import com.altero.pugpig.app.PugpigProductsInitProvider;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.net.datasource.PPPredicate;

import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, under Robolectric standing in for the device: it starts the library, downloads
 * the document named by -Dsource=URL -Dtype=MIME and prints its pages, each tested against
 * -Dpredicate=Category#value,... when one is given. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Starts the library as Android does at an app's start: the provider that the manifest
     * declares, under the app's own authority.
     */
    public static void startApp() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Copying the provider info read from the package manager means only the copy gets the new
        // authority.
        ProviderInfo info = new ProviderInfo(context.getPackageManager().getProviderInfo(
                new ComponentName(context, PugpigProductsInitProvider.class), 0));
        // A different authority from the library's own; StartTest shows that a start under the
        // library's own authority is refused.
        info.authority = "com.example.app.pugpig.products.init";
        // create(info) attaches the provider with this info and runs its onCreate, which is where
        // the library starts.
        Robolectric.buildContentProvider(PugpigProductsInitProvider.class).create(info);
    }

    @Test
    public void run() throws Exception
    {
        startApp();
        System.out.println("Document types: " + DocumentTypeManager.sharedManager().registeredTypes());

        // The source and type properties must be given: with no source, new URL fails before
        // anything is downloaded.
        URL source = new URL(System.getProperty("source"));
        String type = System.getProperty("type");
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Documents/example");
        Document document = (Document)new Document().initWithSourceURL(source, type, folder.getPath());
        // initWithSourceURL gives null when no document type is registered for the MIME type.
        if (document == null)
        {
            System.out.println("No document type for " + type);
            return;
        }

        CountDownLatch finished = new CountDownLatch(1);
        // The observer is added before startDownload so the finish notification cannot be missed;
        // it counts down for any document that finishes.
        NotificationCenter.addObserver(Document.DownloadFinishedNotification, (name, object, userInfo) -> finished.countDown());
        document.startDownload();
        // The result of await is not checked, so after ten minutes the progress and pages are
        // printed in whatever state the download reached.
        finished.await(10, TimeUnit.MINUTES);

        System.out.println("Progress: " + document.downloadProgress());
        if (document.downloadFailed())
            System.out.println("Download failed, cause " + document.downloadFailureCause());

        String predicateString = System.getProperty("predicate");
        // With no predicate property, pages are printed without a pass or fail result.
        Predicate<Dictionary> predicate = (predicateString != null) ? PPPredicate.predicateWithPugpigPredicateCommandString(predicateString) : null;
        DocumentDataSource dataSource = document.dataSource();
        for (int page = 0; page < dataSource.numberOfPages(); page++)
        {
            // The cast requires the document's data source to also be a
            // DocumentExtendedDataSource.
            Dictionary properties = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(page);
            System.out.println("Page " + page + ": " + dataSource.urlForPageNumber(page) + " " + properties
                    + (predicate != null ? " passes " + predicateString + ": " + predicate.test(properties) : ""));
        }
    }
}
