/*
 * Drives the download of a document described by an Atom feed. When the feed arrives, each entry
 * either contributes zip enclosures or falls back to its cache-manifest and alternate page links,
 * which are handled by the inherited manifest logic. Enclosures are queued with their share of the
 * total enclosure size. Progress is tracked in enclosureURLs as partial fractions keyed by URL
 * path, plus a running total of finished fractions. That total is persisted under the document's
 * configuration path so it can be restored when the map is recreated.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

public class AtomFeedDocumentType extends HTMLManifestDocumentType
{
	/**
	 * Evaluated when the class is initialized, this maps the Atom MIME type to this class in the
	 * shared manager; a type already registered keeps its first class.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(AtomFeedDocumentType.class, "application/atom+xml");
	
	/**
	 * Fraction of the total enclosure size received so far by each enclosure still downloading,
	 * keyed by URL path; set to null once document progress reaches 1.
	 */
	protected Dictionary enclosureURLs;
	/**
	 * Sum of the size fractions of enclosures that have finished.
	 */
	protected float totalEnclosureSizeDownloaded;

	@Override
	protected Object init()
	{
		return super.init();
	}
	
	
	private void setEnclosureURLs(Dictionary _enclosureURLs)
	{
		enclosureURLs = _enclosureURLs;
	}

	private Dictionary enclosureURLs()
	{
		return enclosureURLs;
	}
	
	
	private void setTotalEnclosureSizeDownloaded(float total)
	{
		totalEnclosureSizeDownloaded = total;
	}

	
	private float totalEnclosureSizeDownloaded()
	{
		return totalEnclosureSizeDownloaded;
	}

	
	/**
	 * Without a date the URL is always requested. With one, the date travels in userInfo under
	 * ModifiedDate so the asset callback can store it in the cache. The request is skipped,
	 * returning false, when the cache already holds a modified date not older than the given one.
	 */
	private boolean downloadURL(URL url, Document document, Date lastModifiedDate)
	{
		if (lastModifiedDate == null)
			return document.downloadURL(url);
		else
		{
			if (url == null || document.previousDownloadFailed())
				return document.downloadURL(url, Dictionary.withObject(lastModifiedDate, "ModifiedDate"));
			else
			{
				Date urlLastModifiedDate = document.cache().lastModifiedDateForURL(url);
				if (urlLastModifiedDate == null || urlLastModifiedDate.compareTo(lastModifiedDate) < 0) 
					return document.downloadURL(url, Dictionary.withObject(lastModifiedDate, "ModifiedDate"));
			}
		}
		
		return false;
	}		

	/**
	 * Stores the finished-fraction total as a float in KGDownloadProgress, the file read back by
	 * retrieveTotalDownloadedForDocument.
	 */
	private void persistTotalDownloadedForDocument(Document document)
	{
		String progressPath = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
		DataUtils.writeToFile(DataUtils.dataWithFloat(totalEnclosureSizeDownloaded), progressPath);
	}
	
	private void retrieveTotalDownloadedForDocument(Document document)
	{
		String progressPath = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
		totalEnclosureSizeDownloaded = DataUtils.floatFromData(DataUtils.dataWithContentsOfFile(progressPath));
	}

	/**
	 * Returns true when the entry has any zip enclosure link with an href, even if all are up to
	 * date, so the caller then skips its manifest and page links. Only out-of-date enclosures go
	 * into the size map and the ordered set.
	 */
	private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document doc, Date lastUpdatedDate, Dictionary enclosureDownloadSizes, LinkedHashSet<String> orderedEnclosureURLs)
	{
		boolean enclosureFound = false;

		String enclosureURLQueryString = "atom:link[@rel='enclosure' and @type='application/zip']";

		AtomFeed feed = entry.feed();
		Node nodes[] = feed.nodesFromQuery(enclosureURLQueryString, entry.node());

		if (nodes != null && nodes.length != 0)
		{
	        enclosureFound = false;

		    for (Node node : nodes)
		    {
				boolean upToDate = false;

		        URL enclosureURL = feed.urlFromQuery("@href", node);

				if (enclosureURL != null)
				{
					// An enclosure counts as up to date only if the previous download did not fail
					// and the cached modified date is at or after the entry's updated date. A
					// missing date on either side forces a download.
					upToDate = !doc.previousDownloadFailed();
					if (upToDate) {
						Date modifiedDate = doc.cache().lastModifiedDateForURL(enclosureURL);
						if (lastUpdatedDate != null && modifiedDate != null && modifiedDate.compareTo(lastUpdatedDate) >= 0)
							upToDate = true;
						else
							upToDate = false;
					}

					if (!upToDate)
					{
						int enclosureSize = StringUtils.stringIntegerValue(feed.stringFromQuery("@length", node));
						String urlString = enclosureURL.toString();
						enclosureDownloadSizes.setObject(enclosureSize, urlString);
						orderedEnclosureURLs.add(urlString);
					}

					enclosureFound = true;
				}
				else
		            Helper.Log("Enclosure URL not found for entry in %s", feed.baseURL().toString());
		    }
		}
		
		return enclosureFound;
	}
	
	
	/**
	 * Zip is recognised by a MIME type starting with application/zip or by a .zip path extension
	 * in any case. With a null response only the extension decides.
	 */
	private static boolean isEnclosureURL(URL url, URLResponse response)
	{
		String extension = URLUtils.URLPathExtension(url);
		if (extension != null)
			extension = extension.toLowerCase();
		String mimeType = response != null ? response.MIMEType() : null;

		if ((mimeType != null && mimeType.startsWith("application/zip")) || (extension != null && extension.equals("zip")))
			return true;
		
		return false;
	}
	
	@Override
	public void documentReset(Document document)
	{
		super.documentReset(document);
	}
	
	
	@Override
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo)
	{
		// Progress state is cleared before parsing because enclosures are queued afresh from this
		// feed.
		setTotalEnclosureSizeDownloaded(0);
		
		setEnclosureURLs(new Dictionary());

		byte[] data = document.cache().dataForURL(url);
		AtomFeed feed = (AtomFeed)new AtomFeed().initWithData(data);
		if (feed == null)
		{
			Helper.Log("Feed not parsed: %s", url);
			document.fail(-1);
			return false;
		}
		feed.setBaseURL(url);

		// Enclosure sizes keyed by URL; the set keeps the order in which they are downloaded
		Dictionary enclosureDownloadSizes = new Dictionary();
		LinkedHashSet<String> orderedEnclosureURLs = new LinkedHashSet<String>();
		
		for(int i = 0; i < feed.numberOfEntries(); i++)
		{
			AtomEntry entry = feed.entryAtIndex(i);
			Date lastUpdatedDate = entry.updatedDate();
			
			boolean entryHasZipUrl = addContentEnclosuresForEntry(entry, document, lastUpdatedDate, enclosureDownloadSizes, orderedEnclosureURLs);

			// Entries without enclosures download their manifest and alternate page, and these
			// counts feed the inherited progress estimate.
			if (!entryHasZipUrl)
			{
				URL manifestURL = entry.relatedLinkOfType("text/cache-manifest");
				if (manifestURL != null)
				{
					if (downloadURL(manifestURL, document, lastUpdatedDate))
						setManifestCount(manifestCount() + 1);
				}

				URL pageSourceURL = entry.alternateLink();
				
				if (pageSourceURL == null)
				{
					Helper.Log("Source URL not found for entry in %s", url == null ? "(null)" : url.toString());

					document.fail(-4);
				}
			
				if (downloadURL(pageSourceURL, document, lastUpdatedDate))
					setPageCount(pageCount() + 1);
			}		
		}
		
		if (enclosureDownloadSizes.count() != 0)
		{
			// Each enclosure's fractionalSize is its length over the total length of the queued
			// enclosures: lengths of 300 and 100 give 0.75 and 0.25. With a total of 0, no
			// fraction is set.
			float totalFileSize = 0;
			for (String name : orderedEnclosureURLs) 
			{
			  Number sz = (Number)enclosureDownloadSizes.objectForKey(name);
			  if (sz != null)
				  totalFileSize += sz.intValue();
		    }
			
			for (String name : orderedEnclosureURLs) 
			{
	     		URL enclosureURL = URLUtils.URLWithString(name);
				Number size = (Number)enclosureDownloadSizes.objectForKey(name);
				int fileSize = size != null ? size.intValue() : 0;
				
				Dictionary downloadInfo = new Dictionary();
				
				if (totalFileSize > 0)
					downloadInfo.setFloat(fileSize / totalFileSize, "fractionalSize");
				
				document.downloadURL(enclosureURL, downloadInfo);
			}
			
			persistTotalDownloadedForDocument(document);
		}
		
		// Posted whether or not anything was queued.
		NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);
			
		return true;
	}

	
	@Override
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo)
	{
		boolean assetReceived = false;
		
		if (isEnclosureURL(url, response))
		{
			if (userInfo != null)
			{
				// Reporting progress 1.0 first sets this enclosure's partial entry to its full
				// fraction. The fraction then moves into the finished total and the path entry is
				// removed, so it is counted once.
				documentDidReceivePartOfURL(document, url, userInfo, 1.0f);
				
				float downloadedFraction = userInfo.floatForKey("fractionalSize");

				totalEnclosureSizeDownloaded += downloadedFraction;

				persistTotalDownloadedForDocument(document);
		
				enclosureURLs().removeObjectForKey(url.getPath());
				if (document.downloadProgress() >= 1)
					setEnclosureURLs(null);
			}

			// Only a cached file with data is queued for unzipping.
			String URLFilePath = document.cache().filePathForURL(url);
			long fileSize = FileManager.fileSize(URLFilePath);
			if (fileSize > 0)
				document.queueUnzipURL(url);

			assetReceived = true;
		}
		else
		{
			assetReceived = super.documentDidFinishDownloadingAssetURL(document, url, response, userInfo);

			// Records the ModifiedDate that downloadURL sent, so a later feed can see this URL is
			// up to date.
			if (assetReceived && userInfo != null)
			{
				Date lastModified = (Date)userInfo.objectForKey("ModifiedDate");
				document.cache().setLastModifiedDate(lastModified, url);
			}
		}
		
		return assetReceived;
	}
	
	
	@Override
	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float progress)
	{
		// Only the extension is checked here because no response is passed. A null map, as after
		// completion or in a fresh instance, is recreated and the finished total reloaded from
		// disk.
		if (userInfo != null && isEnclosureURL(url, null)) 
		{
			if (enclosureURLs() == null) 
			{
				setEnclosureURLs(new Dictionary());
				retrieveTotalDownloadedForDocument(document);
			}
			
			
			float downloadedFraction = userInfo.floatForKey("fractionalSize");
			
			enclosureURLs.setFloat(downloadedFraction * progress, url.getPath());
				
			// Progress is the finished total plus every in-flight partial. With 0.25 finished and
			// a 0.75 enclosure half done, this gives 0.25 + 0.375 = 0.625. The document's progress
			// is only raised here.
			float totalFractionDownloaded = totalEnclosureSizeDownloaded;
			
			ArrayList urls = enclosureURLs.allKeys();
			for (int i = 0; i < urls.size(); i++)
				totalFractionDownloaded += ((Number)enclosureURLs.objectForKey((String)urls.get(i))).floatValue();
								  
			if (totalFractionDownloaded > document.downloadProgress())
				document.setDownloadProgress(totalFractionDownloaded);
		}		
	}
	
	
	@Override
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		// The data source is built from the cached copy of the feed, not from a new download.
		URL url = document.cache().cacheURLForURL(document.sourceURL());
		AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(url);
		return (DocumentDataSource)new AtomFeedDataSource().initWithFeed(feed);
	}
	
	/**
	 * Calling this empty method initializes the class, which runs the static registration.
	 */
	public static void register() 
	{
	}
}
