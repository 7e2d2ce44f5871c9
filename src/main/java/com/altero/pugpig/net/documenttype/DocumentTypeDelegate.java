/*
 * The callbacks a Document makes during one download run, in this order: documentReset, then the
 * source URL's finish, then asset finishes and progress reports as the queue drains.
 * dataSourceForDocument is called whenever a caller asks the document for its pages.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * What a document type does with a download. A Document calls these on its one download thread.
 */
public interface DocumentTypeDelegate
{
	void documentReset(Document document);

	boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo);

	boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo);

	void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float progress);

	DocumentDataSource dataSourceForDocument(Document document);
}
