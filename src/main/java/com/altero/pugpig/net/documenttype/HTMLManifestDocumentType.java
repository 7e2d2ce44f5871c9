/*
 * Downloads a document described by an HTML5 cache manifest and estimates its progress. The source
 * manifest's entries are queued as pages. Each finished asset is classified as a manifest, which
 * queues its own entries, or an HTML page, which queues the manifest named in its html tag.
 * downloadGeneratingUrls keeps a manifest from generating downloads twice. Counts of pages,
 * manifests and assets feed calculateProgressWithAssetsRemaining, and documentReset zeroes them
 * for a new download.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class HTMLManifestDocumentType implements DocumentTypeDelegate
{
	/**
	 * Maps text/cache-manifest to this class in the shared manager when the class is initialized.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");

	/**
	 * Pages queued from the source manifest.
	 */
	protected int pageCount;
	/**
	 * Manifests queued from HTML pages or, through setManifestCount, from Atom entries.
	 */
	protected int manifestCount;
	/**
	 * Assets expected from received manifests, used to average the assets per manifest.
	 */
	protected int assetCount;
	
	protected int manifestsReceived;
	/**
	 * Every completed asset download, whatever its type.
	 */
	protected int totalReceived;
	/**
	 * Highest progress returned so far, which keeps the figure from going down.
	 */
	protected float lastProgress;
	
	/**
	 * String forms of the manifest and HTML URLs already processed; manifests skip them when
	 * queueing.
	 */
	protected HashSet<Serializable> downloadGeneratingUrls;

	

	public void setPageCount(int _pageCount)
	{ pageCount = _pageCount; }
	
	public int pageCount()
	{ return pageCount; }
	
	public void setManifestCount(int _manifestCount)
	{ manifestCount = _manifestCount; }
	
	public int manifestCount()
	{ return manifestCount; }
	
	public void setAssetCount(int _assetCount)
	{ assetCount = _assetCount; }
	
	public int assetCount()
	{ return assetCount; }
	
	private void setManifestsReceived(int value)
	{ manifestsReceived = value; }
	
	private int manifestsReceived()
	{ return manifestsReceived; }
	
	private void setTotalReceived(int value)
	{ totalReceived = value; }
	
	private int totalReceived()
	{ return totalReceived; }
	
	private void setLastProgress(float value)
	{ lastProgress = value; }
	
	private float lastProgress()
	{ return lastProgress; }
	
	private void setDownloadGeneratingUrls(HashSet<Serializable> value)
	{ downloadGeneratingUrls = value; }
	
	private HashSet<Serializable> downloadGeneratingUrls()
	{ return downloadGeneratingUrls; }
		
	
	/**
	 * Finds the manifest attribute after the first <html within the first 1023 bytes and resolves
	 * its value against the page URL: <html manifest="app.appcache"> gives app.appcache relative
	 * to baseURL. A quoted value runs to the matching quote or to the end of the text; an unquoted
	 * one stops at whitespace or an angle bracket.
	 */
	private URL manifestURLFromHTML(byte[] data, URL baseURL)
	{
		if (data == null)
			return null;
		
		// Only the first 1023 bytes are searched, in a copy lowercased char by char so that its
		// positions match the text's; the URL is taken from the text and keeps its case.
		String text = StringUtils.stringWithData(data, 0, Math.min(data.length, 1023), "UTF-8");
		char[] lower = text.toCharArray();
		for (int i = 0; i < lower.length; i++)
			lower[i] = Character.toLowerCase(lower[i]);
		String s = new String(lower);
	
	    int manifestPos = s.indexOf("<html");
		while (manifestPos != -1)
		{
			manifestPos = s.indexOf("manifest", manifestPos);
		
			if (manifestPos == -1)
				break;
		
			// Moves past the 8 letters of manifest. The next search starts here, so a rejected
			// match is not found again.
			manifestPos += 8;
			
			// The attribute name must be preceded by whitespace
			if (" \t\r\n".indexOf(s.charAt(manifestPos - 9)) == -1)
				continue;		
		
			while (manifestPos < s.length() && " \t\r\n".indexOf(s.charAt(manifestPos)) != -1)
				manifestPos++;
			
			if (manifestPos >= s.length() || s.charAt(manifestPos) != '=')
				continue;
		
			manifestPos++;
		
			while (manifestPos < s.length() && " \t\r\n".indexOf(s.charAt(manifestPos)) != -1)
				manifestPos++;
			
			int start;
			int end;
			
			if (manifestPos < s.length() && "'`\"".indexOf(s.charAt(manifestPos)) != -1)
			{
				start = manifestPos + 1;
				end = s.indexOf(s.charAt(manifestPos), start);
				if (end == -1)
					end = s.length();
			}
			else
			{
				start = manifestPos;
				end = start;
				while (end < s.length() && ">< \t\r\n".indexOf(s.charAt(end)) == -1)
					end++;
			}
				
			
			return URLUtils.URLWithString(text.substring(start, end), baseURL);
		}
		
		return null;
	}
	
	
	/**
	 * Returns 0 for a manifest already processed. Otherwise the URL is marked first, then each
	 * cache entry not already processed is queued, and the result counts only the entries that
	 * downloadURL accepted.
	 */
	private int downloadAssetsForManifestURL(URL url, Document document)
	{
		if (downloadGeneratingUrls.contains(url.toString()))
			return 0;
				
		downloadGeneratingUrls.add(url.toString());
			
	    int ret = 0;
	        
		byte[] data = document.cache().dataForURL(url);
	        
		HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithData(data);
		manifest.setBaseURL(url);
	        
		if (manifest.cacheURLs() != null) 
		{
			ArrayList arr = manifest.cacheURLs();
			
			for (int i = 0; i < arr.size(); i++)
			{
				URL assetURL = (URL)arr.get(i);
				if (!downloadGeneratingUrls.contains(assetURL.toString()))
					if (document.downloadURL(assetURL))
						ret++;
			}
		} 
		else
			Helper.Log("Manifest malformed: %s", url);
		
		return ret;
	}
	
	
	private float calculateProgressWithAssetsRemaining(int assetsRemaining)
	{
		// Calculate a progress figure that goes up smoothly taking into account the nesting of manifests and assets
		float progress;

		// With no pages known, progress is received over received plus remaining: 3 received and 1
		// downloading give 0.75.
		if (pageCount == 0)
			progress = ((float)totalReceived) / ((float)totalReceived + assetsRemaining);
		else
		{
			// Estimate the total from the pages plus the expected assets of each manifest,
			// and keep the result from going over 1.
			
			float totalPlusDownloading = pageCount;
			// Manifests are assumed to hold 10 assets until one arrives, then the observed average
			// is used, and each manifest also counts itself. For 4 pages and 2 manifests before
			// any arrive, the total is 4 + 2 × 11 = 26, so 13 received gives 0.5.
			if (manifestCount != 0)
			{
				float averageAssetsPerManifest = 10;
				if (manifestsReceived != 0) 
				{
					averageAssetsPerManifest = (float)assetCount / manifestsReceived;
				}

				totalPlusDownloading += manifestCount * (averageAssetsPerManifest + 1.0f);
			}
			
			float docsReceivedFractionComplete = totalReceived / totalPlusDownloading;

			if (docsReceivedFractionComplete > 1)
				docsReceivedFractionComplete = 1.0f;
			
			progress = docsReceivedFractionComplete;
		}
		
		if (progress > lastProgress)
			lastProgress = progress;
		
		return lastProgress;
	}
	
	
	protected Object init()
	{
		return this;
	}
	
	
	@Override
	public void documentReset(Document document)
	{
		pageCount = 0;
		manifestCount = 0;
		assetCount = 0;
	
		manifestsReceived = 0;
		totalReceived = 0;
		lastProgress = 0.0f;
	
		setDownloadGeneratingUrls(new HashSet<Serializable>());
	}

	/**
	 * The source is treated as a manifest, and its queued entries become the page count.
	 */
	@Override
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo)
	{
		if (downloadGeneratingUrls == null)
			setDownloadGeneratingUrls(new HashSet<Serializable>());
		
		pageCount = downloadAssetsForManifestURL(url, document);
	
		return true;
	}
	
	@Override
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo)
	{
		if (downloadGeneratingUrls == null)
			setDownloadGeneratingUrls(new HashSet<Serializable>());

		String extension = URLUtils.URLPathExtension(url);
		String mimeType = response != null ? response.MIMEType() : null;

		boolean isManifest = mimeType != null && mimeType.startsWith("text/cache-manifest");
		boolean isHTML = mimeType != null && (mimeType.startsWith("text/html") || mimeType.startsWith("application/xhtml+xml"));

		// The path extension decides only when the MIME type names neither kind.
		if (!isManifest && !isHTML)
		{
			isManifest = extension.equals("manifest");
			isHTML = extension.equals("html") || extension.equals("htm") || extension.equals("xhtml");
		}
			
		if (isManifest)
		{
			// assetCount gains the newly queued entries plus any rise in totalReceived during the
			// call.
			int previousAssetCount = totalReceived;
			assetCount += downloadAssetsForManifestURL(url, document);
			assetCount += totalReceived - previousAssetCount;
					
			manifestsReceived++;
		}
		else if (isHTML)
		{
			byte[] data = document.cache().dataForURL(url);
			
			URL manifestURL = manifestURLFromHTML(data, url);
			if (manifestURL != null && !downloadGeneratingUrls.contains(manifestURL.toString()))
			{
				if (document.downloadURL(manifestURL))
					manifestCount++;
			}
			
			// Marked so that a manifest listing this page does not queue it again.
			downloadGeneratingUrls.add(url.toString());
		}

		// A 304 Not Modified response sends no page update notification.
		if (response == null || response.statusCode() != HttpURLConnection.HTTP_NOT_MODIFIED)
		{
			document.sendPageUpdateNotificationForURL(url);
		}
		
		// Counted before progress is computed, so this asset is included.
		totalReceived++;
	
		document.setDownloadProgress(calculateProgressWithAssetsRemaining(document.numberOfDownloadingAssets()));
	
		return true;
	}

	
	@Override
	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float progress)
	{
		// Nothing to do here; the Atom document type overrides this to track enclosures
	}
				
	
	@Override
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		URL url = document.cache().cacheURLForURL(document.sourceURL());
		HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithContentsOfURL(url);
		
		return (DocumentDataSource)new HTMLManifestDataSource().initWithManifest(manifest);
	}
		
	/**
	 * Calling this empty method initializes the class, which runs the static registration.
	 */
	public static void register()
	{
	}
}
