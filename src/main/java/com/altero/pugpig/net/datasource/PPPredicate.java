/*
 * Builds predicates over a page's property dictionary from category-to-values lists. The lists
 * come from the shared config's "Default Predicate" entry, from a comma-separated command string,
 * or from one page's own properties. Each source fills a Dictionary of deduplicated ArrayLists
 * through addPredicate, and pugpigPredicateTemplate wraps that dictionary in the predicate.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.util.ArrayList;

/**
 * Builds predicates that match a page's property dictionary against lists of
 * category values.
 *
 * <p>Predicates are given as Category # value pairs. Using PPUniquePageToken
 * as the category field compares the page against the page token passed in
 * as the value.
 * 
 * <p>The static method predicateWithPugpigPredicateCommandString will parse a string
 * and return a predicate made of Category#value combinations. The format is
 * Category#value,Category#value etc., without the spaces.
 */
public class PPPredicate 
{
	/**
	 * The returned predicate keeps a reference to the given dictionary. A page matches only if,
	 * for every category, each non-null value equals the page's value for that key (looked up
	 * ignoring case) or, when the page holds an ArrayList, is contained in it. Null values are
	 * skipped, and an empty dictionary matches every page.
	 */
	private static Predicate<Dictionary> pugpigPredicateTemplate(final Dictionary predicates)
	{
		return new Predicate<Dictionary>() {
			@Override
			public boolean test(Dictionary object)
			{
				for (Object key : predicates.allKeys())
				{
					String k = (String)key;
					ArrayList values = (ArrayList)predicates.objectForKey(k);
					Object docValue = object.objectForCaseInsensitiveStringKey(k);

					for (Object v : values)
					{
						if (v != null)
						{
							if (docValue == null)
								return false;
							else if (docValue instanceof ArrayList)
							{
								if (!((ArrayList)docValue).contains(v))
									return false;
							}
							else if (!docValue.equals(v))
								return false;
						}
					}
				}

				return true;
			}
		};
	}
	
	
	/**
	 * The document argument is not used, so every document gets the same config entry.
	 */
	private static Dictionary defaultPredicatePropertiesForDocument(Document document)
	{
		return PPConfig.sharedConfig().dictionaryForKey("Default Predicate");
	}
	
	
	public static Predicate<Dictionary> defaultPredicateForDocument(Document document)
	{
		Dictionary defaultPredicate = defaultPredicatePropertiesForDocument(document);
		Dictionary predicates = new Dictionary();
		
		for (String key : (ArrayList<String>)defaultPredicate.allKeys())
		{
			ArrayList values = (ArrayList)defaultPredicate.objectForKey(key);

			for (Object value : values)
				PPPredicate.addPredicate(predicates, key, value);
		}

		return pugpigPredicateTemplate(predicates);
	}
	
	
	public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String predicateString)
	{
		Dictionary predicates = new Dictionary();
		// Example: "Section#News,Tag#A#B" gives Section -> [News] and Tag -> [A#B], because the
		// limit of 2 splits only at the first '#'. A command with no '#' gets a null value, which
		// the predicate ignores.
		String commands[] = predicateString.split(",");

		for (String command : commands)
		{
			String commandParts[] = command.split("#", 2);
			String key = commandParts.length > 0 ? commandParts[0] : null;
			String value = commandParts.length > 1 ? commandParts[1] : null;

			PPPredicate.addPredicate(predicates, key, value);
		}
		
		return pugpigPredicateTemplate(predicates);
	}
	

	/**
	 * Only categories named in the default predicate are read, but their values come from the page
	 * found for the token. If the page has none of them, the predicate falls back to the
	 * PPUniquePageToken category holding the token itself.
	 */
	public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(PPUniquePageToken token, Document document)
	{
		DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) document.dataSource();
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, extDataSource);

		Dictionary predicateProperties = new Dictionary();
		
		Dictionary defaultPredicate = defaultPredicatePropertiesForDocument(document);
		ArrayList<String> predicateKeys = (ArrayList<String>)defaultPredicate.allKeys();

		for (String key : predicateKeys)
		{
			ArrayList values = extDataSource.propertiesForPageNumber(pageNumber, key);
			if (values != null)
			{
				for (Object value : values)
					PPPredicate.addPredicate(predicateProperties, key, value);
			}
		}
		
		if (predicateProperties.count() == 0)
			PPPredicate.addPredicate(predicateProperties, "PPUniquePageToken", token);
		
		return PPPredicate.pugpigPredicateTemplate(predicateProperties);
	}

	
	/**
	 * Creates the category's list on first use and skips a value already present, so values are
	 * unique per category. Storing the list back is what adds a new category.
	 */
	private static void addPredicate(Dictionary predicates, String category, Object value)
	{
		ArrayList array = (ArrayList)predicates.objectForKey(category);
		if (array == null)
			array = new ArrayList();

		if (!array.contains(value))
			array.add(value);
		
		predicates.setObject(array, category);
	}
}
