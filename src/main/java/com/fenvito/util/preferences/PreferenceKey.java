/*
 * Defines the known preferences as constants. Each constant stores its label, default value, value
 * type and flags in its own PreferenceKeyElements. The getters and setters here pass straight
 * through to that holder, which reads and writes the stored value under the label.
 */
package com.fenvito.util.preferences;

public enum PreferenceKey
{

	SESSION_TIME("session_time", 0L, Long.class),

	STATS("stats_preference", true, Boolean.class),

	VERBOSE("verbose_preference", false, Boolean.class),
	;

	private final PreferenceKeyElements elements;

	PreferenceKey(final String label, final Object defaultV, final Class<?> valueClass)
	{
		// The flags default to 0, so neither the array flag nor the string-set flag is set for
		// these keys.
		this(label, defaultV, valueClass, 0);
	}

	PreferenceKey(final String label, final Object defaultV, final Class<?> valueClass, final long flags)
	{
		elements = new PreferenceKeyElements(label, defaultV, valueClass, flags);
	}

	public int getInt()
	{
		return elements.getInt();
	}

	public long getLong()
	{
		return elements.getLong();
	}

	public String getString()
	{
		return elements.getString();
	}

	public boolean isTrue()
	{
		return elements.getBoolean();
	}

	public boolean set(final int value)
	{
		return elements.set(value);
	}

	public void set(final long value)
	{
		elements.set(value);
	}

	public static PreferenceKey fromString(final String name)
	{
		for (final PreferenceKey key : PreferenceKey.values())
		{
			// Matching is on the stored label, not the enum constant name: "stats_preference"
			// returns STATS, while "STATS" or an unknown label returns null.
			if (key.elements.getLabel().equals(name))
			{
				return key;
			}
		}
		return null;
	}
}
