/*
 * A page count and a URL for each page, numbered from zero.
 */
package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * A document's pages.
 */
public interface DocumentDataSource
{
    int numberOfPages();

    URL urlForPageNumber(int pageNumber);
}
