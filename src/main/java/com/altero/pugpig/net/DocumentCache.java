/*
 * Maps each URL to a file under the cache folder by host, then path. The file's modification time
 * serves as the cached date that Document sends as If-Modified-Since.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * A document's copies of the URLs it downloaded, each at a path made of the URL's host and path,
 * so that relative links in a cached file resolve to the copies beside it.
 */
public class DocumentCache
{
	public Object initWithPath(String path)
	{
		this.path = path;
		return this;
	}

	public String filePathForURL(URL url)
	{
		// Example: with folder /c, host h and path /a/b.css, the file is /c/h/a/b.css. The query
		// is not part of the path, so URLs differing only in their query share one file.
		String host = (url.getHost() != null) ? url.getHost() : "";
		return new File(new File(path, host), url.getPath()).getPath();
	}

	public URL cacheURLForURL(URL url)
	{
		return URLUtils.fileURLWithPath(filePathForURL(url));
	}

	/**
	 * Null when the URL is not cached.
	 */
	public byte[] dataForURL(URL url)
	{
		return DataUtils.dataWithContentsOfFile(filePathForURL(url));
	}

	/**
	 * The copy's modification time, null when the URL is not cached.
	 */
	public Date lastModifiedDateForURL(URL url)
	{
		File file = new File(filePathForURL(url));
		return file.isFile() ? new Date(file.lastModified()) : null;
	}

	public void setLastModifiedDate(Date date, URL url)
	{
		if (date != null)
		{
			new File(filePathForURL(url)).setLastModified(date.getTime());
		}
	}

	protected String path;
}
