/*
 * Maps JSON key names to enum constants and back. Each constant has two key spellings: toString
 * gives the key used by JSoNHelper reads and writes, and toVeiligStallen gives a second spelling.
 * Both default to the lower-case constant name, and a few constants override one or both.
 * fromString turns a toString spelling back into a constant and falls back to NONE.
 */
package com.fenvito.util.json;

import java.util.Locale;

/**
 * Supported JSoN fields.
 */
public enum  JSoNField
{
    NONE,
    ADDRESS,
    ARRAY,
    /**
     * Both spellings are overridden here: toString gives "totalPlaces" and toVeiligStallen gives
     * "capacity".
     */
    CAPACITY
    {
        @Override
        public String toString()
        {
            return "totalPlaces";
        }

        @Override
        public String toVeiligStallen()
        {
            return "capacity";
        }
    },
    CITY,
    CLASS,
    CLOSE,
    DATATYPE,
    DAY,
    DESCRIPTION,
    EXTRAINFO,
    FREE_PLACES
    {
        @Override
        public String toString()
        {
            return "freePlaces";
        }

        @Override
        public String toVeiligStallen()
        {
            return "free";
        }
    },
    /**
     * Only toVeiligStallen is overridden, so toString still gives "id".
     */
    ID
    {
        @Override
        public String toVeiligStallen()
        {
            return "locationid";
        }
    },
    INFO,
    LATITUDE
    {
        @Override
        public String toVeiligStallen()
        {
            return "lat";
        }
    },
    LOCATIONS,
    LOCATIONTYPE,
    LONGITUDE
    {
        @Override
        public String toVeiligStallen()
        {
            return "long";
        }
    },
    MESSAGE,
    NAME,
    OCCUPIED_PLACES
    {
        @Override
        public String toString()
        {
            return "occupiedPlaces";
        }

        @Override
        public String toVeiligStallen()
        {
            return "occupied";
        }
    },
    OPEN,
    OPENINGTIMES
    {
        @Override
        public String toString()
        {
            return "openingTimes";
        }

        @Override
        public String toVeiligStallen()
        {
            return "openinghours";
        }
    },
    OPENNOW,
    PERIODS,
    POSTALCODE,
    SENSORID,
    SERVICES,
    TIME,
    UNIT,
    VALUE,
    VALUES;

    /**
     * Locale.US keeps the lower-casing independent of the device locale, so ID always gives "id"
     * and OPENINGTIMES-style names never pick up locale-specific letters.
     */
    @Override
    public String toString()
    {
        return name().toLowerCase(Locale.US);
    }

    /**
     * The default matches toString, so constants that override neither method give the same key in
     * both spellings.
     */
    public String toVeiligStallen()
    {
        return name().toLowerCase(Locale.US);
    }

    /**
     * Matches the input, ignoring case, against each constant's toString, in declaration order.
     * Null or unmatched input gives NONE.
     */
    public static JSoNField fromString(String field)
    {
        if (field == null)
        {
            return NONE;
        }

        // Only toString spellings are compared: "TOTALPLACES" gives CAPACITY, but "capacity"
        // (CAPACITY's toVeiligStallen spelling) gives NONE, and "none" gives NONE itself.
        for (JSoNField f: JSoNField.values())
        {
            if (f.toString().equalsIgnoreCase(field))
            {
                return f;
            }
        }

        return NONE;
    }
}
