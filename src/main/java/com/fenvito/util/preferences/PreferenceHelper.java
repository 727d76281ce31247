package com.fenvito.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvito.util.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads and writes the default SharedPreferences of the application context. Values are read
 * whatever type they were stored as, so a number a settings screen stored as text is read as a
 * number. Doubles are stored as text. Without a context, reads give the default and writes are
 * dropped.
 */
public class PreferenceHelper
{

	private static SharedPreferences getPreferences()
	{
		final Context context = Globals.getAppContext();
		if (context == null)
		{
			return null;
		}
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static Object getValue(final String key)
	{
		final SharedPreferences preferences = getPreferences();
		if (preferences == null)
		{
			return null;
		}
		// getAll gives the value whatever type it was stored as; the typed SharedPreferences
		// getters throw on a type mismatch.
		return preferences.getAll().get(key);
	}

	private static SharedPreferences.Editor edit()
	{
		final SharedPreferences preferences = getPreferences();
		return preferences == null ? null : preferences.edit();
	}

	/**
	 * Stored numbers and number text as a double, null otherwise.
	 */
	private static Double getNumber(final String key)
	{
		final Object value = getValue(key);
		if (value instanceof Number)
		{
			return ((Number) value).doubleValue();
		}
		if (value instanceof String)
		{
			try
			{
				// trim lets " 42 " read as 42; text that is not a number, e.g. "abc", gives null.
				return Double.valueOf(((String) value).trim());
			}
			catch (final NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	// get

	public static boolean get(final String key, final boolean defaultValue)
	{
		final Object value = getValue(key);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		if (value instanceof String)
		{
			// parseBoolean gives true only for "true" in any case; any other text gives false, not
			// the default.
			return Boolean.parseBoolean((String) value);
		}
		return defaultValue;
	}

	public static int get(final String key, final int defaultValue)
	{
		final Double value = getNumber(key);
		// intValue cuts toward zero, e.g. "2.9" gives 2; values beyond the int range give its
		// nearest limit.
		return value == null ? defaultValue : value.intValue();
	}

	public static long get(final String key, final long defaultValue)
	{
		final Object value = getValue(key);
		// A stored long is taken directly, since going through a double loses precision above
		// 2^53.
		if (value instanceof Long)
		{
			return (Long) value;
		}
		final Double number = getNumber(key);
		return number == null ? defaultValue : number.longValue();
	}

	public static double get(final String key, final double defaultValue)
	{
		final Double value = getNumber(key);
		return value == null ? defaultValue : value;
	}

	public static String get(final String key, final String defaultValue)
	{
		final Object value = getValue(key);
		// A set has no single text form, so it gives the default; numbers and booleans give their
		// text, e.g. 5 gives "5".
		if (value == null || value instanceof Set)
		{
			return defaultValue;
		}
		return value.toString();
	}

	/**
	 * Element index of a value stored as text with the elements separated by ';'.
	 */
	public static String get(final String key, final int index, final String defaultValue)
	{
		final String value = get(key, (String) null);
		if (value == null)
		{
			return defaultValue;
		}
		// split drops trailing empty elements, so "a;b;;" has two elements and index 2 gives the
		// default.
		final String[] elements = value.split(";");
		if (index < 0 || index >= elements.length)
		{
			return defaultValue;
		}
		return elements[index];
	}

	/**
	 * Number chosen in a list, which stores its values as text.
	 */
	public static int getFromListArray(final String key, final int defaultValue)
	{
		// The int getter already parses text, so this only names the use.
		return get(key, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public static Set<String> getStringSet(final String key, final Set<String> defaultValue)
	{
		final Object value = getValue(key);
		if (value instanceof Set)
		{
			// A copy, since a set that SharedPreferences returns must not be changed.
			return new HashSet<>((Set<String>) value);
		}
		return defaultValue;
	}

	/**
	 * Element index of the set in alphabetical order, null when there is none.
	 */
	public static String getStringFromSet(final String key, final int index)
	{
		final Set<String> set = getStringSet(key, null);
		if (set == null || index < 0 || index >= set.size())
		{
			return null;
		}
		// TreeSet sorts in String order, case-sensitive, so {"b", "a"} at index 0 gives "a".
		return new ArrayList<>(new TreeSet<>(set)).get(index);
	}

	/**
	 * Returns whether the value was not in the set yet.
	 */
	public static boolean addToSet(final String key, final String value)
	{
		// Works on a copy and stores it as a new set; an unchanged set is not written.
		final Set<String> set = getStringSet(key, new HashSet<String>());
		if (!set.add(value))
		{
			return false;
		}
		setStringSet(key, set);
		return true;
	}

	public static void deleteFromSet(final String key, final String value)
	{
		final Set<String> set = getStringSet(key, null);
		if (set != null && set.remove(value))
		{
			setStringSet(key, set);
		}
	}

	// set

	public static void set(final String key, final boolean value)
	{
		final SharedPreferences.Editor editor = edit();
		if (editor != null)
		{
			// apply writes in the background; the value can be read at once but may not be on disk
			// yet.
			editor.putBoolean(key, value).apply();
		}
	}

	public static void set(final String key, final int value)
	{
		final SharedPreferences.Editor editor = edit();
		if (editor != null)
		{
			editor.putInt(key, value).apply();
		}
	}

	public static void set(final String key, final long value)
	{
		final SharedPreferences.Editor editor = edit();
		if (editor != null)
		{
			editor.putLong(key, value).apply();
		}
	}

	/**
	 * Stored as text, e.g. 1.5 as "1.5", which get(key, double) parses back.
	 */
	public static void set(final String key, final double value)
	{
		set(key, String.valueOf(value));
	}

	public static void set(final String key, final String value)
	{
		final SharedPreferences.Editor editor = edit();
		if (editor != null)
		{
			editor.putString(key, value).apply();
		}
	}

	/**
	 * Sets element index of a value stored as text with the elements separated by ';'; missing
	 * elements before it become empty.
	 */
	public static void set(final String key, final int index, final String value)
	{
		final String stored = get(key, (String) null);
		final List<String> elements = new ArrayList<>();
		// Empty text counts as no elements, since split would give one empty element for it.
		if (stored != null && !stored.isEmpty())
		{
			// The -1 limit keeps trailing empty elements, so empty slots keep their positions.
			elements.addAll(Arrays.asList(stored.split(";", -1)));
		}
		// e.g. stored "a", index 2, value "c" gives "a;;c".
		while (elements.size() <= index)
		{
			elements.add("");
		}
		elements.set(index, value);
		set(key, String.join(";", elements));
	}

	public static void setStringSet(final String key, final Set<String> values)
	{
		final SharedPreferences.Editor editor = edit();
		if (editor != null)
		{
			editor.putStringSet(key, values).apply();
		}
	}
}
