/*
 * Static helpers around org.json: URL-decoding and parsing strings, flattening a nested object
 * into a flat string map, typed getters that return a caller default instead of throwing, and
 * setters that turn Java arrays into JSONArray values. Keys can be passed as raw strings or as
 * JSoNField constants, which are turned into keys through toString. Nearly every getter swallows
 * JSONException, so a missing key, a wrong type and a null object all look the same to the caller.
 * Parse and flatten failures surface only through fromJSONString, as JSoNException.
 */
package com.fenvito.util.json;

import com.fenvito.util.data.DataType;
import com.fenvito.util.logging.LLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSoNHelper
{
    /**
     * Checked exception thrown by fromJSONString and the flattening code; it wraps the underlying
     * decode or JSON error as its cause.
     */
    public static class JSoNException extends Exception
    {
        public JSoNException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public JSoNException(String message)
        {
            super(message);
        }
    }

    /**
     * Input is URL-decoded as UTF-8 before any parsing, so a '+' inside raw JSON turns into a
     * space, and a stray '%' without two hex digits throws IllegalArgumentException, which the
     * callers catch.
     */
    public static String decode(String s) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(s, "UTF-8");
    }


    /**
     * Never throws for decode or parse errors; it logs them and returns an empty object, so bad
     * input looks the same to the caller as "{}".
     */
    public static JSONObject fromString(String jsonString)
    {
        try
        {
            return new JSONObject(decode(jsonString));
        }
        catch (JSONException e)
        {
            LLog.e("Could not parse: " + jsonString, e);
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            LLog.e("Could not decode: " + jsonString, e);
        }

        return new JSONObject();
    }

    /**
     * Returns null when the key is missing or is not an array, since getJSONArray throws and the
     * exception is caught.
     */
    public static Integer[] getIntArray(JSONObject jsonObject, String key)
    {
        try
        {
            JSONArray arr = jsonObject.getJSONArray(key);
            List<Integer> possibilities = new ArrayList<Integer>();

            if (arr != null)
            {
                for (int i = 0; i < arr.length(); ++i)
                {
                    // Integer.MIN_VALUE serves as the "not an int" marker, so [1,"x",3] gives
                    // {1,3}; an element whose value is MIN_VALUE itself is dropped as well.
                    int val = arr.optInt(i, Integer.MIN_VALUE);
                    if (val > Integer.MIN_VALUE)
                    {
                        possibilities.add(val);
                    }
                }
            }

            return possibilities.toArray(new Integer[possibilities.size()]);
        }
        catch (JSONException e)
        {
            LLog.d("Could not parse JSON");
        }

        return null;
    }

    /**
     * Returns null when the key is absent or the value is not an array. Any JSONException while
     * reading elements also gives null, never a partial array.
     */
    public static String[] getStringArray(JSONObject jsonObject, String key)
    {
        if (jsonObject.has(key))
        {
            try
            {
                JSONArray arr = jsonObject.getJSONArray(key);
                List<String> possibilities = new ArrayList<String>();

                if (arr != null)
                {
                    for (int i = 0; i < arr.length(); ++i)
                    {
                        String possibility = arr.getString(i);
                        if (possibility != null)
                        {
                            possibilities.add(possibility);
                        }
                    }
                }

                return possibilities.toArray(new String[possibilities.size()]);

            }
            catch (JSONException e)
            {
                LLog.d("Could not parse JSON for : " + key);
            }
        }
        return null;
    }

    /**
     * value is the element already fetched for key. Strings are returned as they are; numbers and
     * booleans are read again through the typed getter and formatted. Any other non-null value,
     * such as JSONObject.NULL, gives "", so {"a":null} flattens to "a"="".
     */
    private static String toString(JSONObject obj, String key, Object value) throws JSONException, JSoNException
    {
        if (value == null)
        {
            throw new JSoNException("Could not get: " + key);
        }
        else if (value instanceof String)
        {
            return (String)value;
        }
        else if (value instanceof Double)
        {
            return Double.toString(obj.getDouble(key));
        }
        else if (value instanceof Long)
        {
            return Long.toString(obj.getLong(key));
        }
        else if (value instanceof Integer)
        {
            return Integer.toString(obj.getInt(key));
        }
        else if (value instanceof Boolean)
        {
            return Boolean.toString(obj.getBoolean(key));
        }

        return "";
    }

    /**
     * Array counterpart of the method above, addressing the element by index instead of key; it
     * follows the same type rules and gives "" for unhandled types.
     */
    private static String toString(JSONArray arr, int index, Object value) throws JSONException, JSoNException
    {
        if (value == null)
        {
            throw new JSoNException("Could not get array element: " + index);
        }
        else if (value instanceof String)
        {
            return (String)value;
        }
        else if (value instanceof Double)
        {
            return Double.toString(arr.getDouble(index));
        }
        else if (value instanceof Long)
        {
            return Long.toString(arr.getLong(index));
        }
        else if (value instanceof Integer)
        {
            return Integer.toString(arr.getInt(index));
        }
        else if (value instanceof Boolean)
        {
            return Boolean.toString(arr.getBoolean(index));
        }

        return "";
    }

    /**
     * Decodes, parses and flattens in one call. Unlike fromString, it throws on failure, and the
     * exception message includes the raw input.
     */
    public static Map<String, String> fromJSONString(String jsonString) throws JSoNException
    {
        Map<String, String> vars = new HashMap<String, String>();
        try
        {
            vars = fromJSON("", new JSONObject(decode(jsonString)));
        }
        catch (JSONException e)
        {
            throw new JSoNException("Could not parse: " + jsonString, e);
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            throw new JSoNException("Could not decode: " + jsonString, e);
        }

        return vars;
    }

    /**
     * Writes straight into result. Each element extends the prefix with "_" and its index,
     * recursing for nested arrays and objects: {"a":[[5],{"b":1}]} gives "a_0_0"="5" and
     * "a_1b"="1".
     */
    private static void handleArray(String prefix, JSONArray arr, Map<String, String> result) throws JSONException, JSoNException
    {
        for (int i = 0; i < arr.length(); ++i)
        {
            Object val = arr.get(i);
            if (val instanceof JSONObject)
            {
                result.putAll(fromJSON(prefix + "_" + i, arr.getJSONObject(i)));
            }
            else if (val instanceof JSONArray)
            {
                JSONArray inner = (JSONArray) val;
                handleArray(prefix + "_" + i, inner, result);
            }
            else
            {
                // Scalars are stored under "<prefix>_<index>", so {"a":[1,2]} gives "a_0"="1" and
                // "a_1"="2".
                result.put(prefix + "_" + i, toString(arr, i, val));
            }

        }
    }

    // Flattens nested objects and arrays into a single map with prefixed keys.
    private static Map<String, String> fromJSON(String prefix, JSONObject jsonObject) throws JSoNException
    {
        // Each nested level builds its own map, which the caller merges with putAll.
        Map<String, String> result = new HashMap<String, String>();

        try
        {
            Iterator<String> it  = jsonObject.keys();

            String key;
            Object val;

            while (it.hasNext())
            {
                key = it.next();
                val = jsonObject.get(key);

                if (val instanceof JSONObject)
                {
                    // Object keys are appended with no separator: {"a":{"b":1}} gives "ab"="1".
                    // That is the same key as a top-level "ab", and whichever is written later in
                    // keys() order wins.
                    result.putAll(fromJSON(prefix + key, jsonObject.getJSONObject(key)));
                }
                else if (val instanceof JSONArray)
                {
                    // Arrays add into the shared result map instead of returning a map of their
                    // own.
                    JSONArray arr = jsonObject.getJSONArray(key);
                    handleArray(prefix + key, arr, result);
                }
                else
                {
                    result.put(prefix + key, toString(jsonObject, key, val));
                }
            }
        }
        catch (JSONException e)
        {
            // Any JSONException raised during the walk, including one from a nested call, becomes
            // a JSoNException here.
            throw new JSoNException("Could not parse JSON", e);
        }
        return result;
    }

    /**
     * The key is the field's toString spelling, so CAPACITY reads "totalPlaces", not "capacity".
     */
    public static String get(JSONObject obj, JSoNField name, String defaultValue)
    {
        return get(obj, name.toString(), defaultValue);
    }

    /**
     * Returns defaultValue for a null object, a missing key, an empty string, or whenever
     * getString throws. The has() check means a missing key leaves res null instead of throwing.
     */
    public static String get(JSONObject obj, String name, String defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        String res = null;

        try
        {
            if (obj.has(name))
            {
                res = obj.getString(name);
            }
            if (res == null || res.length() == 0)
            {
                return defaultValue;
            }
            else
            {
                return res;
            }
        }
        catch (JSONException e)
        {

        }

        return defaultValue;
    }

    /**
     * Returns null for a null object, a missing key, a non-array value or an empty array, so
     * callers never receive a zero-length array.
     */
    public static JSONArray get(JSONObject obj, JSoNField name)
    {
        if (obj == null)
        {
            return null;
        }

        JSONArray res = null;

        try
        {
            if (obj.has(name.toString()))
            {
                res = obj.getJSONArray(name.toString());
            }
            if (res == null || res.length() == 0)
            {
                return null;
            }
            else
            {
                return res;
            }
        }
        catch (JSONException e)
        {

        }

        return null;
    }

    /**
     * An empty object {} also gives null, as does a missing or non-object value.
     */
    public static JSONObject getObj(JSONObject obj, JSoNField name)
    {
        if (obj == null)
        {
            return null;
        }

        JSONObject res = null;

        try
        {
            if (obj.has(name.toString()))
            {
                res = obj.getJSONObject(name.toString());
            }
            if (res == null || res.length() == 0)
            {
                return null;
            }
            else
            {
                return res;
            }
        }
        catch (JSONException e)
        {

        }

        return null;
    }

    /**
     * String-keyed form with the same null and empty rules as the JSoNField overload.
     */
    public static JSONObject getObj(JSONObject obj, String name)
    {
        if (obj == null)
        {
            return null;
        }

        JSONObject res = null;

        try
        {
            if (obj.has(name))
            {
                res = obj.getJSONObject(name);
            }
            if (res == null || res.length() == 0)
            {
                return null;
            }
            else
            {
                return res;
            }
        }
        catch (JSONException e)
        {

        }

        return null;
    }

    /**
     * A missing key or a value getBoolean rejects gives defaultValue, because the exception is
     * caught.
     */
    public static boolean get(JSONObject obj, JSoNField name, boolean defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getBoolean(name.toString());
        }
        catch (JSONException e)
        {
            return defaultValue;
        }
    }

    /**
     * A missing key or a non-numeric value gives defaultValue.
     */
    public static double get(JSONObject obj, JSoNField name, double defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getDouble(name.toString());
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static double get(JSONObject obj, String name, double defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getDouble(name);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    /**
     * String-keyed long read; a missing key or a value getLong rejects gives defaultValue.
     */
    public static long get(JSONObject obj, String name, long defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getLong(name);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    /**
     * One unreadable element makes the whole call return defaultValue: [1,"x"] gives defaultValue,
     * not {1.0, 0.0}.
     */
    public static double[] get(JSONObject obj, JSoNField name, double[] defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            JSONArray arr = obj.getJSONArray(name.toString());
            double[] array = new double[arr.length()];

            for (int i = 0; i < arr.length(); i++)
            {
                array[i] = arr.getDouble(i);
            }

            return array;
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    /**
     * Same all-or-nothing rule as the double[] reader: any element getInt rejects discards the
     * whole array.
     */
    public static int[] get(JSONObject obj, JSoNField name, int[] defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            JSONArray arr = obj.getJSONArray(name.toString());
            int[] array = new int[arr.length()];

            for (int i = 0; i < arr.length(); i++)
            {
                array[i] = arr.getInt(i);
            }

            return array;
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static float[] get(JSONObject obj, JSoNField name, float[] defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            JSONArray arr = obj.getJSONArray(name.toString());
            float[] array = new float[arr.length()];

            for (int i = 0; i < arr.length(); i++)
            {
                // Each element is read as a double and narrowed to float, so digits beyond float
                // precision are lost.
                array[i] = (float)arr.getDouble(i);
            }

            return array;
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static int get(JSONObject obj, JSoNField name, int defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getInt(name.toString());
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static int get(JSONObject obj, String name, int defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getInt(name);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static long get(JSONObject obj, JSoNField name, long defaultValue)
    {
        if (obj == null)
        {
            return defaultValue;
        }

        try
        {
            return obj.getLong(name.toString());
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    /**
     * In these JSONArray overloads, out-of-range or wrongly typed elements give defaultValue.
     */
    public static String get(JSONArray array, int index, String defaultValue)
    {
        // A null array gives defaultValue without touching index.
        if (array == null)
        {
            return defaultValue;
        }

        try
        {
            return array.getString(index);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static double get(JSONArray array, int index, double defaultValue)
    {
        if (array == null)
        {
            return defaultValue;
        }

        try
        {
            return array.getDouble(index);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static int get(JSONArray array, int index, int defaultValue)
    {
        if (array == null)
        {
            return defaultValue;
        }

        try
        {
            return array.getInt(index);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    public static long get(JSONArray array, int index, long defaultValue)
    {
        if (array == null)
        {
            return defaultValue;
        }

        try
        {
            return array.getLong(index);
        }
        catch (JSONException e)
        {

        }
        return defaultValue;
    }

    /**
     * Writes under the field's toString spelling: FREE_PLACES writes "freePlaces", not its
     * toVeiligStallen spelling.
     */
    public static void set(JSONObject object, JSoNField field, Object value)
    {
        set(object, field.toString(), value);
    }

    /**
     * The key is field.name(), not toString, so its case is exactly the constant's name.
     */
    public static void set(JSONObject object, DataType field, Object value)
    {
        set(object, field.name(), value);
    }

    /**
     * An element the library refuses, such as NaN or an infinity, is skipped, so the stored array
     * can be shorter than value.
     */
    public static void set(JSONObject object, String key, float[] value)
    {
        JSONArray array = new JSONArray();
        for (float v: value)
        {
            // Widening keeps the float's binary value, so 0.1f is stored as 0.10000000149011612.
            double d = (double)v;
            try
            {
                array.put(d);
            }
            catch (JSONException e)
            {

            }
        }

        try
        {
            // If put fails, the exception is swallowed and object keeps its previous entry for
            // key.
            object.put(key, array);
        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Same per-element skipping as the float[] setter, without the widening step.
     */
    public static void set(JSONObject object, String key, double[] value)
    {
        JSONArray array = new JSONArray();
        for (double v: value)
        {
            try
            {
                array.put(v);
            }
            catch (JSONException e)
            {

            }
        }

        try
        {
            object.put(key, array);
        }
        catch (JSONException e)
        {

        }
    }

    public static void set(JSONObject object, String key, int[] value)
    {
        JSONArray array = new JSONArray();
        for (int v: value)
        {
            // put(int) declares no JSONException, so no per-element try is needed here.
            array.put(v);
        }

        try
        {
            object.put(key, array);
        }
        catch (JSONException e)
        {

        }
    }

    public static void set(JSONObject object, String key, byte[] value)
    {
        JSONArray array = new JSONArray();
        for (byte v: value)
        {
            // Bytes widen to int with their sign, so 0xFF is stored as -1; stored values range
            // from -128 to 127.
            array.put(v);
        }

        try
        {
            object.put(key, array);
        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Each long is appended as a number; only the final put can fail, and that failure is
     * swallowed.
     */
    public static void set(JSONObject object, String key, long[] value)
    {
        JSONArray array = new JSONArray();
        for (long v: value)
        {
            array.put(v);
        }

        try
        {
            object.put(key, array);
        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Strings are appended one per element, in order, as JSON strings.
     */
    public static void set(JSONObject object, String key, String[] value)
    {
        JSONArray array = new JSONArray();
        for (String v: value)
        {
            array.put(v);
        }

        try
        {
            object.put(key, array);
        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Routes the primitive arrays and String[] to the overloads above so they are stored as
     * JSONArray values. Every other value, including boxed arrays such as Integer[], goes to put
     * unchanged. A null value reaches put, which in org.json removes the key.
     */
    public static void set(JSONObject object, String key, Object value)
    {
        if (value instanceof float[])
        {
            set(object, key, (float[])value);
        }
        else if (value instanceof double[])
        {
            set(object, key, (double[])value);
        }
        else if (value instanceof String[])
        {
            set(object, key, (String[])value);
        }
        else if (value instanceof int[])
        {
            set(object, key, (int[])value);
        }
        else if (value instanceof byte[])
        {
            set(object, key, (byte[])value);
        }
        else if (value instanceof long[])
        {
            set(object, key, (long[])value);
        }
        else
        {
            try
            {
                object.put(key, value);
            }
            catch (JSONException e)
            {
                // A put failure is printed and not rethrown, so the caller is not told that
                // nothing was stored.
                e.printStackTrace();
            }
        }

    }


}
