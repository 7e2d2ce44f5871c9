/*
 * Downloads a document's source URL, and the assets its type delegate asks for, into a cache
 * folder on one daemon thread per document. Each run of download clears the queue and fetches the
 * source. It then drains the queue that delegate callbacks refill through downloadURL and
 * queueUnzipURL, fetching or unzipping each item in order. The queue and the requested-URL set are
 * shared with other threads under the instance lock. The progress and failure fields are volatile
 * and written on the download thread.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A document downloaded from its source URL into a cache of its own. Its type's delegate decides
 * what else the source names; every URL is fetched in turn on the document's one download thread,
 * where all delegate callbacks run.
 */
public class Document
{
	public static final String DataSourceReadyNotification = "DocumentDataSourceReadyNotification";
	/** Posted with the updated URL under "URL" in its userInfo. */
	public static final String PageUpdateNotification = "DocumentPageUpdateNotification";
	/** Posted when a download's queue has run dry, whether or not it failed. */
	public static final String DownloadFinishedNotification = "DocumentDownloadFinishedNotification";

	/**
	 * Null when no document type is registered for the MIME type.
	 */
	public Object initWithSourceURL(URL url, String type, String folderPath)
	{
		// Returning before any other field is set leaves this object unusable on a null result, so
		// callers must use the returned value.
		delegate = DocumentTypeManager.sharedManager().delegateForType(type);
		if (delegate == null)
			return null;

		sourceURL = url;
		path = folderPath;
		cache = (DocumentCache)new DocumentCache().initWithPath(new File(folderPath, "Cache").getPath());

		return this;
	}

	/**
	 * Starts the download, or a new one after those already started.
	 */
	public void startDownload()
	{
		// Runs are serialised on the single thread, so a second call waits for the first run to
		// finish and then starts over from the source.
		downloadThread.execute(this::download);
	}

	private void download()
	{
		// The reset is done under the lock because callers of downloadURL on other threads touch
		// the same collections. Marking the source URL as requested stops the delegate from
		// queueing it again as an asset.
		synchronized (this)
		{
			queue.clear();
			requestedURLs.clear();
			requestedURLs.add(sourceURL.toString());
		}
		previousDownloadFailed = downloadFailed;
		downloadFailed = false;
		downloadFailureCause = 0;
		downloadProgress = 0;

		// The end is posted even when a delegate throws, so that no one waits for it in vain.
		try
		{
			delegate.documentReset(this);

			// A failed source fetch skips its callback, so no assets are queued from the source
			// and the loop below handles only what was queued some other way.
			URLResponse response = fetch(sourceURL, null);
			if (response != null)
				delegate.documentDidFinishDownloadingSourceURL(this, sourceURL, response, null);

			QueuedURL item;
			// The queue is polled rather than iterated because delegate callbacks add to it while
			// it drains. Items queued during a callback are handled in the same run.
			while ((item = nextQueuedURL()) != null)
			{
				// Unzip items read the copy already in the cache, so the archive's own fetch must
				// have been queued and handled before this item.
				if (item.unzip)
					unzip(item.url);
				else
				{
					response = fetch(item.url, item.userInfo);
					if (response != null)
						delegate.documentDidFinishDownloadingAssetURL(this, item.url, response, item.userInfo);
				}
			}
		}
		finally
		{
			NotificationCenter.postNotification(DownloadFinishedNotification, this);
		}
	}

	/**
	 * Fetches the URL into the cache, asking for a cached one only if it was modified since its
	 * copy. Null when the fetch failed, which marks the download failed.
	 */
	private URLResponse fetch(URL url, Dictionary userInfo)
	{
		File file = new File(cache.filePathForURL(url));
		try
		{
			URLConnection connection = url.openConnection();
			Date cachedDate = cache.lastModifiedDateForURL(url);
			// Makes the request conditional: a server whose copy is no newer answers 304, and the
			// cached file is left as it is.
			if (cachedDate != null)
				connection.setIfModifiedSince(cachedDate.getTime());

			// Connections that are not HTTP, such as file URLs, have no status, so they count as
			// 200 and their type is guessed from the path's extension.
			int statusCode = HttpURLConnection.HTTP_OK;
			String mimeType = URLConnection.guessContentTypeFromName(url.getPath());
			if (connection instanceof HttpURLConnection)
			{
				statusCode = ((HttpURLConnection)connection).getResponseCode();
				mimeType = connection.getContentType();
			}

			if (statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				// Any status of 300 or more other than 304 fails the download, including redirects
				// the connection did not follow itself.
				if (statusCode >= 300)
				{
					fail(statusCode);
					return null;
				}

				long length = connection.getContentLengthLong();
				// Bytes go to a .part file first and replace the real file only once the read
				// completes, so a broken transfer never overwrites a good cached copy.
				File partFile = new File(file.getPath() + ".part");
				file.getParentFile().mkdirs();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
				{
					byte[] buffer = new byte[16384];
					long received = 0;
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						received += count;
						// Progress is reported only when the server gave a length. For example,
						// 8192 of 32768 bytes reports 0.25.
						if (length > 0)
							delegate.documentDidReceivePartOfURL(this, url, userInfo, (float)received / length);
					}
				}
				Files.move(partFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			return (URLResponse)new URLResponse().initWithMIMEType(mimeType, statusCode);
		}
		catch (IOException e)
		{
			fail(-1);
			return null;
		}
	}

	/**
	 * Unzips the cached copy into the cache folder that holds it.
	 */
	private void unzip(URL url)
	{
		File zipFile = new File(cache.filePathForURL(url));
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File file = new File(zipFile.getParentFile(), entry.getName());
				if (entry.isDirectory())
					file.mkdirs();
				else
				{
					file.getParentFile().mkdirs();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (IOException e)
		{
			fail(-1);
		}
	}

	/**
	 * The first failure of a download keeps its cause.
	 */
	public void fail(int cause)
	{
		// Later failures in the same run leave the first cause in place. The flags are cleared
		// only at the start of each run.
		if (!downloadFailed)
		{
			setDownloadFailed(true);
			setDownloadFailureCause(cause);
		}
	}

	private synchronized QueuedURL nextQueuedURL()
	{
		return queue.poll();
	}

	public boolean downloadURL(URL url)
	{
		return downloadURL(url, null);
	}

	/**
	 * Queues the URL; false for null and for a URL already queued or fetched in this download.
	 */
	public synchronized boolean downloadURL(URL url, Dictionary userInfo)
	{
		// URLs are compared by their string form. The set is cleared on every run, so each URL is
		// fetched at most once per run.
		if (url == null || !requestedURLs.add(url.toString()))
			return false;

		queue.add(new QueuedURL(url, userInfo, false));
		return true;
	}

	public synchronized void queueUnzipURL(URL url)
	{
		queue.add(new QueuedURL(url, null, true));
	}

	/**
	 * What is queued and not yet handed over.
	 */
	public synchronized int numberOfDownloadingAssets()
	{
		return queue.size();
	}

	public void sendPageUpdateNotificationForURL(URL url)
	{
		NotificationCenter.postNotification(PageUpdateNotification, this, Dictionary.withObject(url, "URL"));
	}

	public DocumentDataSource dataSource()
	{
		return delegate.dataSourceForDocument(this);
	}

	public String configurationPath()
	{
		return new File(path, "Configuration").getPath();
	}

	public DocumentCache cache()
	{
		return cache;
	}

	public URL sourceURL()
	{
		return sourceURL;
	}

	public float downloadProgress()
	{
		return downloadProgress;
	}

	public void setDownloadProgress(float progress)
	{
		downloadProgress = progress;
	}

	public boolean downloadFailed()
	{
		return downloadFailed;
	}

	public void setDownloadFailed(boolean failed)
	{
		downloadFailed = failed;
	}

	public int downloadFailureCause()
	{
		return downloadFailureCause;
	}

	public void setDownloadFailureCause(int cause)
	{
		downloadFailureCause = cause;
	}

	public boolean previousDownloadFailed()
	{
		return previousDownloadFailed;
	}

	private static class QueuedURL
	{
		QueuedURL(URL url, Dictionary userInfo, boolean unzip)
		{
			this.url = url;
			this.userInfo = userInfo;
			this.unzip = unzip;
		}

		final URL url;
		final Dictionary userInfo;
		final boolean unzip;
	}

	protected DocumentTypeDelegate delegate;
	protected URL sourceURL;
	protected String path;
	protected DocumentCache cache;
	protected volatile float downloadProgress;
	protected volatile boolean downloadFailed;
	protected volatile boolean previousDownloadFailed;
	protected volatile int downloadFailureCause;

	private final ArrayDeque<QueuedURL> queue = new ArrayDeque<QueuedURL>();
	private final HashSet<String> requestedURLs = new HashSet<String>();
	/**
	 * A daemon thread does not keep the process alive while a download is running.
	 */
	private final ExecutorService downloadThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Document download");
		thread.setDaemon(true);
		return thread;
	});
}
