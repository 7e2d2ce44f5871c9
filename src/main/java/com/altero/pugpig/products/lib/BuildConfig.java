package com.altero.pugpig.products.lib;

/**
 * The build's settings, as a debug build generates them.
 */
public final class BuildConfig
{
	public static final boolean STRICT_MODE = true;
}
