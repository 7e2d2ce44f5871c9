/*
 * Keeps two statics, set by initialise and null until then: the application context, and a
 * delegate built by reflection from a class named in the manifest's meta-data.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.altero.pugpig.util.Helper;

/**
 * The app as the library sees it: its context and the delegate that its manifest names.
 */
public class Application
{
	/**
	 * Keeps the application context and makes the delegate from the class named by the
	 * application's meta-data under the given name.
	 */
	public static void initialise(Context context, String name)
	{
		// The application context is kept rather than the one passed in, so a static field never
		// holds an Activity.
		StaticContext = context.getApplicationContext();

		try
		{
			ApplicationInfo info = StaticContext.getPackageManager().getApplicationInfo(StaticContext.getPackageName(), PackageManager.GET_META_DATA);
			String className = info.metaData.getString(name);
			// Null, not an exception, when the class has no usable no-argument constructor.
			StaticDelegate = Helper.constructClass(Class.forName(className));
		}
		catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
		{
			throw new IllegalStateException("No application delegate named by " + name, e);
		}
	}

	public static Object delegate()
	{
		return StaticDelegate;
	}

	public static Context context()
	{
		return StaticContext;
	}

	private static Context StaticContext;
	private static Object StaticDelegate;
}
