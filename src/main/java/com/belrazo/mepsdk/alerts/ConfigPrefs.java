/*
 * Static helpers read and write single values in one shared preferences store. Each reader returns
 * a fixed fallback when no preferences object is available, and each writer then does nothing.
 * Every write opens an editor and calls commit, so the value is on disk before the method returns.
 */
package com.belrazo.mepsdk.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import app.ApplicationDelegate;

/**
 * All keys live in one private preferences file, "belrazo_cfg". The *From and *In variants reach
 * the same file through the given context instead of ApplicationDelegate.
 */
public class ConfigPrefs {
	
	/**
	 * With no preferences object the result is 0, whatever defaultValue is; otherwise a missing
	 * key yields defaultValue.
	 */
	public static int getInt(String key, int defaultValue)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null)
			return settings.getInt(key, defaultValue);
		return 0;
	}
	
	/**
	 * LocaleManager reads the saved language through this variant because it only holds a Context,
	 * for example before the localized context exists.
	 */
	public static String getStringFrom(Context context, String key, String defaultValue)
	{
		SharedPreferences settings = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null)
			return settings.getString(key, defaultValue);
		return null;
	}
	
	public static String getString(String key, String defaultValue)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null)
			return settings.getString(key, defaultValue);
		return null;
	}
	
	/**
	 * After removal, every getter for this key returns the defaultValue its caller passes.
	 */
	public static void remove(String key)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			// commit writes synchronously and blocks the calling thread until the file is written,
			// unlike apply.
			editor.commit();
		}
	}
	
	/**
	 * With no preferences object the result is false, whatever defaultValue is.
	 */
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null)
			return settings.getBoolean(key, defaultValue);
		return false;
	}

	/**
	 * Putting a null value through SharedPreferences.Editor removes the key, so later reads return
	 * their default.
	 */
	public static void putStringIn(Context context, String key, String value)
	{
		SharedPreferences settings = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	public static void putInt(String key, int value)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public static void putString(String key, String value)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	
	public static void putBoolean(String key, boolean value)
	{
		SharedPreferences settings = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
}
