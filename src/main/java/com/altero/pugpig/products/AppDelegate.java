/*
 * init registers both document types. A Document made for either type before this runs finds no
 * delegate and is null.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;

/**
 * The application delegate that the library's manifest names: it registers the document types.
 */
public class AppDelegate
{
	public Object init()
	{
		HTMLManifestDocumentType.register();
		AtomFeedDocumentType.register();

		return this;
	}
}
