/*
 * A thin wrapper over a LinkedHashMap, used as the loose key-value type for page properties,
 * userInfo and parsed JSON. Setting a key that already exists replaces its value but keeps its
 * place in the order.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * String keys to objects, kept in the order the keys were first set.
 */
public class Dictionary
{
    public static Dictionary withObject(Object value, String key)
    {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(value, key);
        return dictionary;
    }

    public void setObject(Object value, String key)
    {
        // Null keys and values are accepted, as LinkedHashMap allows. A null value can't be told
        // apart from a missing key through objectForKey.
        objects.put(key, value);
    }

    public Object objectForKey(String key)
    {
        return objects.get(key);
    }

    /**
     * An exact match is preferred; otherwise the first key equal to the given one ignoring case.
     */
    public Object objectForCaseInsensitiveStringKey(String key)
    {
        if (objects.containsKey(key))
        {
            return objects.get(key);
        }

        // The fallback scans keys in insertion order. With keys Scheme and SCHEME, asking for
        // scheme returns the value of Scheme.
        for (String k : objects.keySet())
        {
            if (k != null && k.equalsIgnoreCase(key))
            {
                return objects.get(k);
            }
        }

        return null;
    }

    public void removeObjectForKey(String key)
    {
        objects.remove(key);
    }

    public ArrayList allKeys()
    {
        // A copy, so callers may change the dictionary while walking the keys.
        return new ArrayList(objects.keySet());
    }

    public int count()
    {
        return objects.size();
    }

    public void setFloat(float value, String key)
    {
        setObject(value, key);
    }

    /**
     * 0 when the key is absent or holds no number.
     */
    public float floatForKey(String key)
    {
        Object value = objectForKey(key);
        return (value instanceof Number) ? ((Number)value).floatValue() : 0;
    }

    @Override
    public String toString()
    {
        return objects.toString();
    }

    protected LinkedHashMap<String, Object> objects = new LinkedHashMap<String, Object>();
}
