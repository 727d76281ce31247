/*
 * Holds one preference's label, default value, value class and bit flags, and turns typed reads
 * and writes into PreferenceHelper calls keyed by the label. Each typed default getter checks the
 * runtime type of the stored default. If it doesn't match, the getter returns 0, false or null
 * instead of failing a cast. The flags choose how a value is stored: FLAG_ISARRAY sends integer
 * reads through a list-array lookup, and FLAG_ISSTRINGSET turns on the set helpers.
 */
package com.fenvito.util.preferences;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PreferenceKeyElements
{

	private final String label;

	/**
	 * Stored as Object, so which default getter returns it depends on its runtime type, not on
	 * valueClass.
	 */
	private Object defaultV;

	private final Class<?> valueClass;

	/**
	 * Bit mask tested with & against the PreferenceDefaults constants: 1 marks an array and 4
	 * marks a string set, so 5 would mark both.
	 */
	private final long flags;

	public PreferenceKeyElements(final String label, final Object defaultV, final Class<?> valueClass, final long flags)
	{
		this.label = label;
		this.defaultV = defaultV;
		this.valueClass = valueClass;
		this.flags = flags;
	}

	// accessors

	private Object getDefault()
	{
		return defaultV;
	}

	public long getFlags()
	{
		return flags;
	}

	public String getLabel()
	{
		return label;
	}

	public Object getDefaultV()
	{
		return defaultV;
	}

	// default values
	public int getDefaultIntValue()
	{
		// Only an exact Integer matches, so a Long default such as 0L gives 0 here.
		if (getDefault() instanceof Integer)
			return (Integer) getDefault();
		return 0;
	}

	public boolean getDefaultBoolValue()
	{
		if (getDefault() instanceof Boolean)
			return (Boolean) getDefault();
		return false;
	}

	@SuppressWarnings("unchecked")
	public Set<String> getDefaultSet()
	{
		if (getDefault() instanceof Set<?>)
		{
			try
			{
				// This cast is unchecked because of erasure, so the element types are not checked
				// at this point.
				return (Set<String>) getDefault();
			}
			catch (final Exception e)
			{
				return null;
			}
		}
		return null;
	}

	public String getDefaultStringValue()
	{
		// Numeric defaults are turned into text with String.valueOf, so Long 0L becomes "0". A
		// Boolean default falls through to null.
		if (getDefault() instanceof String)
			return (String) getDefault();
		if (getDefault() instanceof Integer)
			return String.valueOf(getDefault());
		if (getDefault() instanceof Double)
			return String.valueOf(getDefault());
		if (getDefault() instanceof Float)
			return String.valueOf(getDefault());
		if (getDefault() instanceof Long)
			return String.valueOf(getDefault());
		return null;
	}

	public double getDefaultDoubleValue()
	{
		if (getDefault() != null && getDefault() instanceof Double)
			return (Double) getDefault();
		return 0.0;
	}

	public double getDefaultFloatValue()
	{
		// Widens a Float default to double, so 1.5f comes back as 1.5.
		if (getDefault() != null && getDefault() instanceof Float)
			return (Float) getDefault();
		return 0;
	}

	@SuppressWarnings("rawtypes")
	public EnumSet<?> getDefaultEnumSetValue()
	{
		if (getDefault() instanceof EnumSet)
			return (EnumSet) getDefault();
		return null;
	}

	public long getDefaultLongValue()
	{
		if (getDefault() != null && getDefault() instanceof Long)
			return (Long) getDefault();
		return 0L;
	}

	public Class<?> getValueClass()
	{
		return valueClass;
	}

	@Override
	public String toString()
	{
		return label;
	}

	// get

	public boolean isTrue()
	{
		return PreferenceHelper.get(getKey(), getDefaultBoolValue());
	}

	// reads the stored value for this key's type, discarding the result
	public void get()
	{
		// The flags split two types: an Integer key with FLAG_ISARRAY is read as a string, and a
		// String key with FLAG_ISSTRINGSET is read as a set.
		if (valueClass.equals(Long.class))
		{
			PreferenceHelper.get(getKey(), getDefaultLongValue());
		}
		else if (valueClass.equals(Integer.class))
		{
			if ((flags & PreferenceDefaults.FLAG_ISARRAY) > 0)
			{
				PreferenceHelper.get(getKey(), getDefaultStringValue());
			}
			else
			{
				PreferenceHelper.get(getKey(), getDefaultIntValue());
			}
		}
		else if (valueClass.equals(Boolean.class))
		{
			PreferenceHelper.get(getKey(), getDefaultBoolValue());
		}
		else if (valueClass.equals(String.class))
		{
			if ((flags & PreferenceDefaults.FLAG_ISSTRINGSET) > 0)
			{
				PreferenceHelper.getStringSet(getKey(), getDefaultSet());
			}
			else
			{
				PreferenceHelper.get(getKey(), getDefaultStringValue());
			}
		}
		else if (valueClass.equals(Double.class))
		{
			PreferenceHelper.get(getKey(), getDefaultDoubleValue());
		}
		else if (valueClass.equals(Float.class))
		{
			PreferenceHelper.get(getKey(), getDefaultFloatValue());
		}
		else if (valueClass.equals(Set.class))
		{
			PreferenceHelper.getStringSet(getKey(), getDefaultSet());
		}
	}

	// stringy

	public String getString()
	{
		return PreferenceHelper.get(getKey(), getDefaultStringValue());
	}

	public String getString(final int index)
	{
		return PreferenceHelper.get(getKey(), index, getDefaultStringValue());
	}

	public String getString(final String defaultValue)
	{
		return PreferenceHelper.get(getKey(), defaultValue);
	}

	public String[] getStrings()
	{
		// Splits on semicolons, so "a;b" gives ["a","b"] and an empty string gives a one-element
		// array holding "".
		return getString().split(";");
	}

	public List<String> getStringList()
	{
		// Arrays.asList returns a fixed-size view, so add or remove on the result throws
		// UnsupportedOperationException.
		return Arrays.asList(getStrings());
	}

	@SuppressWarnings("unchecked")
	public Set<String> getStringSet()
	{
		// A set can only be read when the default is a Set. Otherwise this returns null, even when
		// FLAG_ISSTRINGSET is set.
		if (getDefault() instanceof Set)
		{
			return PreferenceHelper.getStringSet(toString(), (Set<String>) getDefault());
		}
		return null;
	}

	public String getStringFromSet(final int index)
	{
		// Without FLAG_ISSTRINGSET the set helpers return null, return false, or do nothing, and
		// never touch storage.
		if ((flags & PreferenceDefaults.FLAG_ISSTRINGSET) == 0)
		{
			return null;
		}
		return PreferenceHelper.getStringFromSet(toString(), index);
	}

	public boolean addStringToSet(final String value)
	{
		if ((flags & PreferenceDefaults.FLAG_ISSTRINGSET) == 0)
		{
			return false;
		}
		return PreferenceHelper.addToSet(toString(), value);
	}

	public void deleteStringFromSet(final String value)
	{
		if ((flags & PreferenceDefaults.FLAG_ISSTRINGSET) == 0)
		{
			return;
		}
		PreferenceHelper.deleteFromSet(toString(), value);
	}

	// numbers

	public long getLong()
	{
		return PreferenceHelper.get(getKey(), getDefaultLongValue());
	}

	public double getDouble()
	{
		return PreferenceHelper.get(getKey(), getDefaultDoubleValue());
	}

	public boolean getBoolean()
	{
		return PreferenceHelper.get(getKey(), getDefaultBoolValue());
	}

	/**
	 * Every read and write is keyed by the label that toString returns.
	 */
	private String getKey()
	{
		return toString();
	}

	public int getInt()
	{
		// Accepts both boxed Integer and primitive int. Any other value class gives 0 without a
		// read, so SESSION_TIME, a Long key, gives 0 here.
		if (valueClass.equals(Integer.class) || valueClass.equals(int.class))
		{
			if ((flags & PreferenceDefaults.FLAG_ISARRAY) > 0)
			{
				return PreferenceHelper.getFromListArray(getKey(), (Integer) getDefault());
			}
			else
			{
				return PreferenceHelper.get(getKey(), getDefaultIntValue());
			}
		}
		else
		{
			return 0;
		}
	}

	// set

	public void set(final long value)
	{
		// Unlike set(int), this writes every time, even if the value is unchanged.
		PreferenceHelper.set(getKey(), value);
	}

	public boolean set(final int value)
	{
		// Reads the current int first and skips the write when it is unchanged. If 3 is stored,
		// set(3) returns false and set(4) writes and returns true. A non-Integer key always reads
		// 0 here, so set(0) returns false for it.
		if (getInt() == value)
		{
			return false;
		}

		PreferenceHelper.set(getKey(), value);

		return true;
	}

	public void set(final boolean value)
	{
		PreferenceHelper.set(getKey(), value);
	}

	public void set(final double value)
	{
		PreferenceHelper.set(getKey(), value);
	}

	public void set(final String value)
	{
		PreferenceHelper.set(getKey(), value);
	}

	public void set(final Set<String> values)
	{
		PreferenceHelper.setStringSet(getKey(), values);
	}

	public void setString(final int index, final String value)
	{
		PreferenceHelper.set(getKey(), index, value);
	}

	@SuppressWarnings("unchecked")
	public void setDefault()
	{
		// Casts the default to the branch's type and calls the matching setter. Integer goes
		// through set(int), so it writes only if the value differs. A Float or any other value
		// class writes nothing.
		if (valueClass.equals(Long.class))
		{
			set((Long) defaultV);
		}
		else if (valueClass.equals(Integer.class))
		{
			set((Integer) defaultV);
		}
		else if (valueClass.equals(String.class))
		{
			set((String) defaultV);
		}
		else if (valueClass.equals(Boolean.class))
		{
			set((Boolean) defaultV);
		}
		else if (valueClass.equals(Double.class))
		{
			set((Double) defaultV);
		}
		else if (valueClass.equals(Set.class))
		{
			set((Set<String>) defaultV);
		}
	}
}
