/*
 * Loads the bundled JSON configuration once, turns it into nested Dictionary and ArrayList values,
 * and returns nested objects by key. The shared instance is made under the class lock on first
 * use. Application.initialise must have run first, so that a context exists for reading the asset.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration, read once from the asset PPConfig.json, which an app replaces with its
 * own.
 */
public class PPConfig
{
	public static final String ConfigurationAsset = "PPConfig.json";

	public static synchronized PPConfig sharedConfig()
	{
		if (StaticSharedConfig == null)
			StaticSharedConfig = (PPConfig)new PPConfig().init();

		return StaticSharedConfig;
	}

	private static PPConfig StaticSharedConfig;

	protected Object init()
	{
		// Any read or parse failure is fatal as an IllegalStateException, instead of leaving an
		// empty configuration. The top-level value must be a JSON object, or the JSONObject
		// constructor fails.
		try (InputStream stream = Application.context().getAssets().open(ConfigurationAsset))
		{
			settings = (Dictionary)valueFromJSON(new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException("Cannot read " + ConfigurationAsset, e);
		}

		return this;
	}

	/**
	 * A nested object of the configuration, null when the key holds none.
	 */
	public Dictionary dictionaryForKey(String key)
	{
		Object value = settings.objectForKey(key);
		return (value instanceof Dictionary) ? (Dictionary)value : null;
	}

	/**
	 * Objects become Dictionary and arrays ArrayList, all the way down.
	 */
	private static Object valueFromJSON(Object json) throws JSONException
	{
		if (json instanceof JSONObject)
		{
			JSONObject object = (JSONObject)json;
			Dictionary dictionary = new Dictionary();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				dictionary.setObject(valueFromJSON(object.get(key)), key);
			}
			return dictionary;
		}

		if (json instanceof JSONArray)
		{
			JSONArray array = (JSONArray)json;
			ArrayList list = new ArrayList(array.length());
			for (int i = 0; i < array.length(); i++)
				list.add(valueFromJSON(array.get(i)));
			return list;
		}

		// Strings, numbers, booleans and JSONObject.NULL pass through unchanged, so a JSON null
		// becomes that sentinel rather than Java null.
		return json;
	}

	protected Dictionary settings;
}
