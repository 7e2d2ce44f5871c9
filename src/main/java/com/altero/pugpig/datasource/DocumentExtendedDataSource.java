/*
 * Adds a property dictionary to each page. A default lookup finds a key whatever its case and
 * returns the value only when it is a list.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * Pages with properties: each category with the list of its values, and the page's token under
 * "PPUniquePageToken".
 */
public interface DocumentExtendedDataSource extends DocumentDataSource
{
    Dictionary propertiesForPageNumber(int pageNumber);

    /**
     * The list of values under the key, found without regard to case; null when there is none.
     */
    default ArrayList propertiesForPageNumber(int pageNumber, String key)
    {
        Object values = propertiesForPageNumber(pageNumber).objectForCaseInsensitiveStringKey(key);
        // A value of any other type, such as the page token, also gives null.
        return (values instanceof ArrayList) ? (ArrayList)values : null;
    }
}
