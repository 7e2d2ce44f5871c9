/*
 * A value object that names a page by a string id. It is stored in each page's properties under
 * PPUniquePageToken, so a page can be found again by a linear search over a data source.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

/**
 * Names one page by a unique id; tokens of the same id are equal.
 */
public class PPUniquePageToken
{
	public Object initWithUniqueId(String id)
	{
		uniqueId = id;
		return this;
	}

	/**
	 * The page of the data source whose token equals the given one, -1 when none does.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentExtendedDataSource dataSource)
	{
		for (int page = 0; page < dataSource.numberOfPages(); page++)
		{
			if (token.equals(dataSource.propertiesForPageNumber(page).objectForKey("PPUniquePageToken")))
				return page;
		}

		return -1;
	}

	@Override
	public boolean equals(Object object)
	{
		// Ids are compared through String.valueOf, so two tokens whose ids are both null are
		// equal. hashCode uses the same form to stay consistent with equals.
		return (object instanceof PPUniquePageToken) && String.valueOf(uniqueId).equals(String.valueOf(((PPUniquePageToken)object).uniqueId));
	}

	@Override
	public int hashCode()
	{
		return String.valueOf(uniqueId).hashCode();
	}

	@Override
	public String toString()
	{
		return uniqueId;
	}

	protected String uniqueId;
}
