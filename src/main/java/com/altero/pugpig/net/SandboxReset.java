/*
 * A lazily made singleton whose one job, run at start-up, is to wipe the app's internal files
 * folder when a boolean preference is set. It then removes the preference, so the wipe happens
 * once.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Deletes the app's stored files at start when its settings asked for a reset.
 */
public class SandboxReset
{
	/** The boolean in the app's default shared preferences that asks for a reset. */
	public static final String ResetSandboxPreference = "ResetSandbox";

	public static SandboxReset sharedInstance()
	{
		if (StaticSharedInstance == null)
			StaticSharedInstance = new SandboxReset();

		return StaticSharedInstance;
	}

	private static SandboxReset StaticSharedInstance;

	/**
	 * With a reset asked for, empties the files folder, where documents are kept, and clears the
	 * request; otherwise touches nothing.
	 */
	public void onApplicationCreate(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!preferences.getBoolean(ResetSandboxPreference, false))
			return;

		// listFiles gives null when the folder can't be listed. In that case nothing is deleted,
		// but the request is still cleared.
		File[] files = context.getFilesDir().listFiles();
		if (files != null)
		{
			for (File file : files)
				deleteRecursively(file);
		}

		preferences.edit().remove(ResetSandboxPreference).commit();
	}

	private void deleteRecursively(File file)
	{
		// Children are deleted first because File.delete fails on a non-empty directory. listFiles
		// gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteRecursively(child);
		}
		file.delete();
	}
}
