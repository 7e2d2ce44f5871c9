/*
 * Runs library start-up from a content provider, which Android creates and attaches before the
 * application's own onCreate. attachInfo first rejects a null ProviderInfo or the library's
 * default authority, and only then calls the superclass, which triggers onCreate. onCreate
 * optionally turns on StrictMode, resets the sandbox, initialises Application and calls init on
 * its delegate. The data methods hold no data and return null or 0.
 */
package com.altero.pugpig.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.Nullable;

import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.BuildConfig;

public class PugpigProductsInitProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		// StrictMode is set first so the start-up calls below are already checked.
		strictModeChecks();

		SandboxReset.sharedInstance().onApplicationCreate(getContext());
    	// Application must be initialised before Application.delegate() is read on the next line.
    	Application.initialise(getContext(), "Pugpig.Application");
    	
		// The cast needs the configured delegate to be an AppDelegate, or it throws
		// ClassCastException.
		AppDelegate delegate = (AppDelegate)Application.delegate();
		
		delegate.init();
    	
		// Returning true tells Android the provider loaded.
		return true;
	}

	private void strictModeChecks()
	{
		if (BuildConfig.STRICT_MODE)
		{
			StrictMode.ThreadPolicy.Builder threadPolicy = new StrictMode.ThreadPolicy.Builder()
						.detectAll().penaltyFlashScreen().penaltyLog().permitDiskReads().permitDiskWrites();

			StrictMode.setThreadPolicy(threadPolicy.build());

			StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder()
						.detectActivityLeaks().detectLeakedClosableObjects().detectLeakedSqlLiteObjects().penaltyLog();

			// Each detector is guarded by the API level that added it, so older devices never call
			// a method they lack.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				vmPolicy.detectCleartextNetwork();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				vmPolicy.detectContentUriWithoutPermission();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				vmPolicy.detectLeakedRegistrationObjects();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				vmPolicy.detectFileUriExposure();
			}

			StrictMode.setVmPolicy(vmPolicy.build());
		}
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		if (info == null)
		{
			throw new NullPointerException("PugpigProductsInitProvider ProviderInfo cannot be null.");
		}

		// The library's own default authority means the app did not supply an applicationId
		if ("com.altero.pugpig.products.lib.pugpig.products.init".equals(info.authority))
		{
			throw new IllegalStateException("Incorrect provider authority in manifest. Most likely " +
					"due to a missing applicationId variable in application's build.gradle.");
		}

		// The superclass call is what runs onCreate, so the checks above happen before any
		// start-up work.
		super.attachInfo(context, info);
	}
	
	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// No data is exposed: query, getType and insert return null, and delete and update report
		// zero rows.
		return null;
	}
	
	@Nullable
	@Override
	public String getType(Uri uri)
	{
		return null;
	}
	
	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
