/*
 * A process-wide registry of observer lists, keyed by notification name. Adding and removing take
 * the class lock. Posting takes the lock only to fetch the list and then calls observers without
 * it, so an observer may add, remove or post during delivery.
 */
package com.altero.pugpig.util;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted notification, on the posting thread, to the observers added for its name.
 */
public class NotificationCenter
{
    public interface Observer
    {
        void onNotification(String name, Object object, Dictionary userInfo);
    }

    public static synchronized void addObserver(String name, Observer observer)
    {
        List<Observer> list = observers.get(name);
        if (list == null)
        {
            // Copy-on-write lists let a post iterate a snapshot while other threads change the
            // list.
            list = new CopyOnWriteArrayList<Observer>();
            observers.put(name, list);
        }
        list.add(observer);
    }

    public static synchronized void removeObserver(String name, Observer observer)
    {
        List<Observer> list = observers.get(name);
        if (list != null)
        {
            list.remove(observer);
        }
    }

    public static void postNotification(String name, Object object)
    {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo)
    {
        List<Observer> list;
        synchronized (NotificationCenter.class)
        {
            list = observers.get(name);
        }

        if (list != null)
        {
            for (Observer observer : list)
            {
                observer.onNotification(name, object, userInfo);
            }
        }
    }

    private static final HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>();
}
