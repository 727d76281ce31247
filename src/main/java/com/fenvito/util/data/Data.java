package com.fenvito.util.data;

import com.fenvito.util.json.JSoNField;
import com.fenvito.util.json.JSoNHelper;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.Format;
import com.fenvito.util.util.MathVector;
import com.fenvito.util.util.StringUtil;
import com.fenvito.util.util.Stringer;
import com.fenvito.util.util.TimeUtil;
import com.fenvito.util.util.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is meant to hold values of all kinds of DataTypes. Values can be added to a Data object by (specifying) a key and value. Values of a certain DataType
 * are stored in a HashMap keyed by the sensor id for which the value was measured. The value of a DataType may also be an aggregated value (e.g., average of
 * several measurements) of these DataType. Methods are provided to manipulate and retrieve the DataTypes in the Data object.
 */
public class Data {

	public interface Checker {

		/**
		 * Returns whether this DataType is 'checked'
		 * 
		 * @param type
		 * @return
		 */
		public boolean isChecked(DataType type);
	}

	public interface SensorIdTranslator {

		public String translate(String sensorId);
	}

	/**
	 * History of values per DataType and sensor id, filled when values are added with keepHistory set.
	 */
	private static final EnumMap<DataType, Map<String, List<Object>>> history = new EnumMap<DataType, Map<String, List<Object>>>(DataType.class);

	/**
	 * keeps track of the current values for sensor ids (using DataType as a key)
	 */
	private EnumMap<DataType, Map<String, Tuple<Object, Long>>> values = new EnumMap<DataType, Map<String, Tuple<Object, Long>>>(DataType.class);

	/**
	 * Time of this measurement (e.g., could be a beacon measurement or an accelerometer measurement or ...).
	 */
	private long time;

	public Data(long time) {
		this.time = time;
	}

	public Data() {
		this(System.currentTimeMillis());
	}

	/**
	 * @return whether the Data object has DataTypes or not.
	 */
	public boolean hasData() {
		return values.size() > 0;
	}

	/**
	 * Returns the number of DataTypes in this Data object.
	 * 
	 * @return
	 */
	public int length() {
		return values.size();
	}

	/**
	 * Adds a new DataType to this Data object. Initializes the HashMap for this DataType. DataType are never removed from the Data object, only old values will
	 * be overwritten.
	 * 
	 * @param type
	 * @return
	 */
	public Data add(DataType type) {
		if (values.get(type) == null) {
			values.put(type, new HashMap<String, Tuple<Object, Long>>());
		}
		return this;
	}

	/**
	 * Wraps the value with its own timestamp, which may differ from this object's time.
	 */
	private Data setValue(String key, DataType type, Object obj, Long time) {
		return setValue(key, type, new Tuple<Object, Long>(obj, time));
	}

	/**
	 * A null tuple is ignored, so copying a missing value leaves the target unchanged. The
	 * DataType map is created on demand.
	 */
	private Data setValue(String key, DataType type, Tuple<Object, Long> valTime) {
		if (valTime == null) {
			return this;
		}
		Map<String, Tuple<Object, Long>> entry = values.get(type);
		if (entry == null) {
			entry = new HashMap<String, Tuple<Object, Long>>();
			values.put(type, entry);
		}
		entry.put(key, valTime);
		return this;
	}

	/**
	 * Returns a copy of the value for key; if key is null or not present, falls back to an
	 * arbitrary value of this DataType, since HashMap iteration order is unspecified. Returns null
	 * when the DataType is absent or all its values are null. Callers that pass an unknown sensor
	 * id may therefore get another sensor's value.
	 */
	public Tuple<Object, Long> getValueTime(String key, DataType type) {
		Map<String, Tuple<Object, Long>> entry = values.get(type);
		if (entry == null) {
			return null;
		} else {
			if(key != null) {
				//first try to get the object with the specified key.
				Tuple<Object,Long> tu = entry.get(key);
				if(tu != null) {
					// Values are copied so callers can mutate returned arrays without changing the
					// stored ones.
					return new Tuple<Object, Long>(clone(tu.t1()), tu.t2());
				}
			}
			//otherwise fall back to the first available value.
			Collection<Tuple<Object, Long>> values = entry.values();
			if (values.size() > 0) {
				Iterator<Tuple<Object, Long>> it = values.iterator();
				while (it.hasNext()) {
					Tuple<Object, Long> tuple = it.next();
					if (tuple != null) {
						return new Tuple<Object, Long>(clone(tuple.t1()), tuple.t2());
					}
				}
			}
			return null;
		}
	}

	private Object getValue(String key, DataType type) {
		Tuple<Object, Long> entry = getValueTime(key, type);
		if (entry != null) {
			return entry.t1();
		}
		return null;
	}

	/**
	 * Splits the Data object into several Data objects, one for each translated sensor id. All Data objects carry the same time.
	 * 
	 * @param translator
	 * @return
	 */
	public Map<String, Data> split(SensorIdTranslator translator) {
		Map<String, Data> datas = new HashMap<String, Data>();
		for (DataType type : values.keySet()) {
			Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
			if (dataTimes != null) {
				Iterator<String> it = dataTimes.keySet().iterator();
				while (it.hasNext()) {
					String txKey = it.next();
					String sensorId = translator.translate(txKey);
					Data data = datas.get(sensorId);
					if (data == null) {
						data = new Data(time); //all data objects will have the same time
						datas.put(sensorId, data);
					}
					Tuple<Object, Long> valTime = getValueTime(txKey, type);
					data.setValue(sensorId, type, valTime);
				}
			}
		}
		return datas;
	}

	/**
	 * Creates a Data object with the given DataTypes, or null if no DataTypes are given.
	 * 
	 * @param datatypes
	 * @return
	 */
	public static Data fromDataTypes(DataType[] datatypes) {
		if (datatypes == null || datatypes.length == 0) {
			return null;
		}
		Data data = new Data();
		data.add(datatypes);
		return data;
	}

	/**
	 * Adds a set of DataTypes to this Data object.
	 * 
	 * @param types
	 * @return
	 */
	public Data add(DataType[] types) {
		if (types == null || types.length == 0) {
			return this;
		}
		for (DataType type : types) {
			add(type);
		}
		return this;
	}

	/**
	 * Adds a String value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, String value) {
		return _add(sensorId, type, value, time, false);
	}

	/**
	 * Adds a Double value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, Double value) {
		return _add(sensorId, type, value, time, false);
	}

	/**
	 * Adds a Float value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, Float value) {
		return _add(sensorId, type, value, time, false);
	}


	/**
	 * Adds an integer value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, Integer value) {
		return _add(sensorId, type, value, time, false);
	}

	/**
	 * Adds an integer value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @param keepHistory
	 *            -use true if you want to use historical averaging
	 * @return
	 */
	public Data add(String sensorId, DataType type, Integer value, boolean keepHistory) {
		// Uses the wall clock rather than this object's time, so the stored value time and the
		// object's time both move to now.
		return _add(sensorId, type, value, System.currentTimeMillis(), keepHistory);
	}

	/**
	 * Adds a long value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, Long value) {
		return _add(sensorId, type, value, time, false);
	}

	/**
	 * Adds a byte[] value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, byte[] value) {
		return _add(sensorId, type, value, time, false);
	}

	/**
	 * Adds an int[] value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param values
	 * @return
	 */
	public Data add(String sensorId, DataType type, int[] values) {
		return _add(sensorId, type, values, time, false);
	}

	/**
	 * Adds an int[] value to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param values
	 * @param keepHistory
	 * @return
	 */
	public Data add(String sensorId, DataType type, int[] values, boolean keepHistory) {
		return _add(sensorId, type, values, System.currentTimeMillis(), keepHistory);
	}

	/**
	 * Adds the float array array to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param values
	 * @return
	 */
	public Data add(String sensorId, DataType type, float[] values) {
		return _add(sensorId, type, values, time, false);
	}

	/**
	 * Adds the double array to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param values
	 * @return
	 */
	public Data add(String sensorId, DataType type, double[] values) {
		return _add(sensorId, type, values, time, false);
	}

	/**
	 * Adds a Tuple with object and timestamp to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public Data add(String sensorId, DataType type, Tuple<Object, Long> value) {
		if (value == null) {
			return null;
		}
		return _add(sensorId, type, value.t1(), value.t2(), false);
	}

	/**
	 * Adds a Double with given timestamp to this Data Object for the specified DataType and sensorId
	 * 
	 * @param type
	 * @param value
	 * @param millis
	 * @return
	 */
	public Data add(String sensorId, DataType type, Double value, long millis) {
		return _add(sensorId, type, value, millis, false);
	}

	/**
	 * Adds the specified data to this Data object.
	 * 
	 * @param sensorId
	 * @param type
	 * @param value
	 * @return
	 */
	private Data _add(String sensorId, DataType type, Object value, long millis, boolean keepHistory) {
		// History is static and shared by all Data instances, keyed by DataType and sensor id, so
		// every Data object that adds with keepHistory appends to the same lists. The lock on
		// history guards creating the nested maps and appending.
		if (keepHistory) {
			synchronized (history) {
				//lock while getting the list.
				Map<String, List<Object>> sensorHistory = history.get(type);
				if (sensorHistory == null) {
					sensorHistory = new HashMap<String, List<Object>>();
					history.put(type, sensorHistory);
				}
				//now get the specific history for this sensor.
				List<Object> historySensor = sensorHistory.get(sensorId);
				if (historySensor == null) {
					historySensor = new ArrayList<Object>();
					sensorHistory.put(sensorId, historySensor);
				}
				historySensor.add(value);
			}
		}
		setValue(sensorId, type, value, millis);
		//use the latest value's time as the time of this data object.
		time = millis;
		return this;
	}

	/**
	 * Retrieves the set of DataTypes that are currently present in this Data object.
	 * 
	 * @return
	 */
	public DataType[] getDataTypes() {
		return values.keySet().toArray(new DataType[values.keySet().size()]);
	}

	/**
	 * Retrieves the set of supported DataTypes that are currently present in this Data object.
	 * 
	 * @return
	 */
	public DataType[] getSupportedDataTypes() {
		List<DataType> supported = new ArrayList<DataType>();
		for (DataType type : values.keySet()) {
			if (type.isSupported()) {
				supported.add(type);
			}
		}
		return supported.toArray(new DataType[supported.size()]);
	}

	/**
	 * returns the sensor ids that correspond to a given dataType
	 * 
	 * @param type
	 * @return
	 */
	public String[] getSensorIds(DataType type) {
		Map<String, Tuple<Object, Long>> dt = values.get(type);
		if (dt == null) {
			return null;
		}
		return dt.keySet().toArray(new String[dt.size()]);
	}

	/**
	 * Checks whether this Data object contains the given DataType
	 * 
	 * @param type
	 * @return
	 */
	public boolean hasDataType(DataType type) {
		return values.keySet().contains(type) && values.get(type) != null;
	}

	/**
	 * Converts the given value to a double, or NaN if that is not possible
	 * 
	 * @param value
	 * @return
	 */
	private static double _getDouble(Object value) {
		double ret = Double.NaN;
		if (value == null) {
			return Double.NaN;
		}
		if (value instanceof Double) {
			ret = ((Double) value).doubleValue();
		} else if (value instanceof Integer) {
			ret = ((Integer) value).doubleValue();
		} else if (value instanceof Long) {
			ret = ((Long) value).doubleValue();
		} else if (value instanceof Float) {
			ret = ((Float) value).doubleValue();
		} else if (value instanceof String) {
			try {
				ret = Double.valueOf((String) value);
			} catch (NumberFormatException e) {
			}
		} else if (value instanceof float[]) {
			MathVector vect = new MathVector((float[]) value, 3); 
			ret = vect.length();
		} else if (value instanceof int[]) {
			int[] arr = (int[]) value;
			if (arr.length > 0) {
				ret = 1.0d * arr[0];
			} else {
				ret = 0;
			}
		} else if (value instanceof byte[]) {
			byte[] arr = (byte[]) value;
			if (arr.length > 0) {
				ret = 1.0d * arr[0];
			} else {
				ret = 0;
			}
		} else if (value instanceof double[]) {
			MathVector vect = new MathVector((double[])value);
			ret = vect.length();
		}

		return ret;
	}

	/**
	 * Boxed numbers and strings are rebuilt and primitive arrays are copied with the same length;
	 * any other object is shared with the stored value.
	 */
	private static Object clone(Object value) {
		//copies boxed values, strings and arrays; other objects are returned as they are
		Object ret = value;
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			ret = ((Double) value).doubleValue();

		} else if (value instanceof Integer) {
			ret = ((Integer) value).intValue();

		} else if (value instanceof Long) {
			ret = ((Long) value).longValue();

		} else if (value instanceof Float) {
			ret = ((Float) value).floatValue();

		} else if (value instanceof String) {
			ret = "" + value.toString();

		} else if (value instanceof float[]) {
			float[] arr = (float[]) value;
			ret = Arrays.copyOf(arr, arr.length);

		} else if (value instanceof int[]) {
			int[] arr = (int[]) value;
			ret = Arrays.copyOf(arr, arr.length);

		} else if (value instanceof byte[]) {
			byte[] arr = (byte[]) value;
			ret = Arrays.copyOf(arr, arr.length);

		} else if (value instanceof double[]) {
			double[] arr = (double[]) value;
			ret = Arrays.copyOf(arr, arr.length);

		}

		return ret;
	}

	/**
	 * returns the Double for the specified DataType
	 * 
	 * @param type
	 * @return
	 */
	public double getDouble(String key, DataType type) {
		return _getDouble(getValue(key, type));
	}

	/**
	 * returns the value as float for the specified DataType
	 * 
	 * @param type
	 * @return
	 */
	private float getFloat(String id, DataType type) {
		return (float) getDouble(id, type);
	}

	/**
	 * returns the Int for the specified DataType, or def if the DataType does not exist in the HashMap
	 * 
	 * @param type
	 * @return
	 */
	public int getInt(String key, DataType type, int def) {
		Object ret = getValue(key, type);
		if (ret == null) {
			return def;
		}
		if (ret instanceof Double) {
			return ((Double) ret).intValue();
		} else if (ret instanceof Integer) {
			return ((Integer) ret).intValue();
		} else if (ret instanceof Long) {
			return ((Long) ret).intValue();
		} else if (ret instanceof Float) {
			return ((Float) ret).intValue();
		} else if (ret instanceof String) {
			return Integer.valueOf((String) ret);
		} else if (ret instanceof float[]) {
			return (int) new MathVector((float[])ret, 3).length();
		} else if (ret instanceof double[]) {
			return (int) new MathVector((double[])ret).length();
		} 
		return def;
	}

	/**
	 * returns the Long for the specified DataType
	 * 
	 * @param type
	 * @return
	 */
	public Long getLong(String key, DataType type) {
		Object ret = getValue(key, type);
		if (ret == null) {
			return null;
		}
		if (ret instanceof Double) {
			return ((Double) ret).longValue();
		} else if (ret instanceof Integer) {
			return ((Integer) ret).longValue();
		} else if (ret instanceof Long) {
			return ((Long) ret).longValue();
		} else if (ret instanceof Float) {
			return ((Float) ret).longValue();
		} else if (ret instanceof String) {
			return Long.valueOf((String) ret);
		} else if (ret instanceof float[]) {
			return (long) new MathVector((float[])ret, 3).length();
		} else if (ret instanceof double[]) {
			return (long) new MathVector((double[])ret).length();
		} 
		return null;
	}

	/**
	 * returns the String(!) for the specified DataType, or null if the DatType does not exist in the HashMap
	 * 
	 * @param type
	 * @return
	 */
	public String getString(String key, DataType type) {
		Object ret = getValue(key, type);
		if (ret == null) {
			return null;
		}
		if (ret instanceof Double) {
			return Format.format(((Double) ret).doubleValue(), type.decimals);
		} else if (ret instanceof Integer) {
			return ret + "";
		} else if (ret instanceof Long) {
			return ret + "";
		} else if (ret instanceof Float) {
			return Format.format(((Float) ret).floatValue(), type.decimals);
		} else if (ret instanceof String) {
			return (String) ret;
		} else if (ret instanceof float[]) {
			return StringUtil.toString((float[]) ret, ",", type.decimals);
		} else if (ret instanceof double[]) {
			return StringUtil.toString((double[]) ret, ",", type.decimals);
		} 
		return null;
	}

	/**
	 * Retrieves all doubles for the given DataType.
	 * 
	 * @param type
	 * @return
	 */
	public double[] getDoubles(String key, DataType type) {
		Object ret = getValue(key, type);
		if (ret == null) {
			return new double[0];
		}
		if (ret instanceof Double) {
			return new double[] { ((Double) ret).doubleValue() };
		} else if (ret instanceof Integer) {
			return new double[] { ((Integer) ret).doubleValue() };
		} else if (ret instanceof Long) {
			return new double[] { ((Long) ret).doubleValue() };
		} else if (ret instanceof Float) {
			return new double[] { ((Float) ret).doubleValue() };
		} else if (ret instanceof String) {
			return new double[] { Double.valueOf((String) ret) };
		} else if (ret instanceof float[]) {
			float[] arr = (float[]) ret;
			double[] arrDbl = new double[arr.length];
			for (int i = 0; i < arr.length; i++) {
				arrDbl[i] = arr[i];
			}
			return arrDbl;
		} else if (ret instanceof int[]) {
			int[] arr = (int[]) ret;
			double[] arrDbl = new double[arr.length];
			for (int i = 0; i < arr.length; i++) {
				arrDbl[i] = arr[i];
			}
			return arrDbl;
		} else if (ret instanceof double[]) {
			return (double[]) ret;
		}
		return new double[0];
	}

	/**
	 * returns the String(!) for the specified DataType, without label, or null if the DatType does not exist in the HashMap
	 * 
	 * @param type
	 * @return
	 */
	public String getStringWithoutLabel(String key, DataType type) {
		Object ret = getValue(key, type);
		if (ret == null) {
			return null;
		}
		if (ret instanceof Double) {
			return type.toValueString(((Double) ret).doubleValue(), false, false);
		} else if (ret instanceof Integer) {
			return type.toValueString(((Integer) ret).intValue(), false, false);
		} else if (ret instanceof Long) {
			return type.toValueString(((Long) ret).longValue(), false, false);
		} else if (ret instanceof Float) {
			// Empty strings count as no value and give null.
			return type.toValueString(((Float) ret).floatValue(), false, false);
		} else if (ret instanceof String && !ret.equals("")) {
			return (String) ret;
		} else if (ret instanceof float[]) {
			return type.toValueString((float[]) ret);
		} else if (ret instanceof double[]) {
			return type.toValueString((double[]) ret);
		} 
		return null;
	}

	/**
	 * tests whether the value for the specified DataType of this Data object is 'greater than' that of the given comparison Data object. Returns null if
	 * comparison can not be made (no value)
	 * 
	 * @param type
	 * @param cmp
	 * @return
	 */
	public Boolean greater(String key, DataType type, Data cmp) {
		Object val = getValue(key, type);
		if (val != null && cmp != null) {
			if (!cmp.hasDataType(type)) {
				return null;

			}
			if (val instanceof Double) {
				return ((Double) val).doubleValue() > cmp.getDouble(key, type);
			} else if (val instanceof Integer) {
				return !(((Integer) val).intValue() <= cmp.getInt(key, type, 0));
			} else if (val instanceof Long) {
				return !(((Long) val).longValue() <= cmp.getLong(key, type));
			} else if (val instanceof Float) {
				return ((Float) val).floatValue() > cmp.getFloat(key, type);
			} else if (val instanceof String && !val.equals("")) {
				return !(((String) val).compareTo(cmp.getString(key, type)) <= 0);
			} else if (val instanceof float[]) {
				MathVector vect = new MathVector((float[]) val, ((float[])val).length);
				
				float[] arr = (float[]) cmp.getValue(key, type);
				if (arr == null) {
					return true;
					
				}
				MathVector cmpVect = new MathVector(arr, arr.length);
				return vect.length() > cmpVect.length();

			} else if (val instanceof double[]) {
				MathVector vect = new MathVector((double[]) val);
				double[] arr = (double[]) cmp.getValue(key, type);
				MathVector cmpVect = new MathVector(arr);
				return vect.length() > cmpVect.length();

			} 
		}
		return null;
	}

	/**
	 * tests whether the value for the specified DataType of this Data object is 'smaller than' that of the given comparison Data object. Returns null if
	 * comparison can not be made (no value)
	 * 
	 * @param type
	 * @param cmp
	 * @return
	 */
	public Boolean smaller(String key, DataType type, Data cmp) {
		Object val = getValue(key, type);
		if (val != null && cmp != null) {
			if (!cmp.hasDataType(type)) {
				return null;
			}
			if (val instanceof Double) {
				return ((Double) val).doubleValue() < cmp.getDouble(key, type);
			} else if (val instanceof Integer) {
				return !(((Integer) val).intValue() >= cmp.getInt(key, type, 0));
			} else if (val instanceof Long) {
				return !(((Long) val).longValue() >= cmp.getLong(key, type));
			} else if (val instanceof Float) {
				return ((Float) val).floatValue() < cmp.getFloat(key, type);
			} else if (val instanceof String && !val.equals("")) {
				return !(((String) val).compareTo(cmp.getString(key, type)) >= 0);
			} else if (val instanceof float[]) {
				MathVector vect = new MathVector((float[])val, ((float[])val).length);
				float[] arr = (float[]) cmp.getValue(key, type);
				if (arr == null) {
					return false;
				}
				MathVector cmpVect = new MathVector(arr, arr.length);
				return vect.length() < cmpVect.length();

			} else if (val instanceof double[]) {
				MathVector vect = new MathVector((double[]) val);
				double[] arr = (double[]) cmp.getValue(key, type);
				MathVector cmpVect = new MathVector(arr);
				return vect.length() < cmpVect.length();

			} 
		}
		return null;
	}

	/**
	 * tests whether the given comparison Data object has the value for the specified DataType 'equal' to that of this Data object. Returns null if comparison can
	 * not be made (no value)
	 * 
	 * @param type
	 * @param cmp
	 * @return
	 */
	public Boolean equal(String key, DataType type, Data cmp) {
		Object val = getValue(key, type);
		if (val != null && cmp != null) {
			if (!cmp.hasDataType(type)) {
				return null;
			}
			if (val instanceof Double) {
				return !(((Double) val).doubleValue() != cmp.getDouble(key, type));
			} else if (val instanceof Integer) {
				return !(((Integer) val).intValue() != cmp.getInt(key, type, 0));
			} else if (val instanceof Long) {
				return val.equals(cmp.getLong(key, type));
			} else if (val instanceof Float) {
				return !(((Float) val).floatValue() != cmp.getFloat(key, type));
			} else if (val instanceof String && !val.equals("")) {
				return val.equals(cmp.getString(key, type));
			} else if (val instanceof float[]) {
				float[] arr = (float[]) val;
				float[] cmpArr = (float[]) cmp.getValue(key, type);
				if (cmpArr == null || cmpArr.length != arr.length) {
					return false;
				}
				for (int i = 0; i < Math.min(arr.length, cmpArr.length); i++) {
					if (arr[i] != cmpArr[i]) {
						return false;
					}
				}
				return true;
			} else if (val instanceof double[]) {
				double[] arr = (double[]) val;
				double[] cmpArr = (double[]) cmp.getValue(key, type);
				if (cmpArr == null || cmpArr.length != arr.length) {
					return false;
				}
				for (int i = 0; i < Math.min(arr.length, cmpArr.length); i++) {
					if (arr[i] != cmpArr[i]) {
						return false;
					}
				}
				return true;
			} 
		}
		return null;
	}

	/**
	 * Returns a string useful for voice command output (i.e. without characters which are not sayable)
	 * 
	 * @param type
	 * @return
	 */
	public String getVoiceString(String key, DataType type) {
		Object val = getValue(key, type);
		if (val == null) {
			return null;
		}
		if (val instanceof Double) {
			return type.toVoiceString(((Double) val).doubleValue());
		} else if (val instanceof Integer) {
			return type.toVoiceString(((Integer) val).intValue());
		} else if (val instanceof Long) {
			return type.toVoiceString(((Long) val).longValue());
		} else if (val instanceof Float) {
			return type.toVoiceString(((Float) val).floatValue());
		} else if (val instanceof String) {
			return type.toVoiceString((String)val);
		} else if (val instanceof float[]) {
			return type.toVoiceString((float[]) val);
		} else if (val instanceof double[]) {
			return type.toVoiceString((double[]) val);
		} 
		return null;
	}

	/**
	 * Returns the time of the last measured value for the given DataType
	 * 
	 * @param type
	 * @return
	 */
	public long getTime(String key, DataType type) {
		Tuple<Object, Long> valTime = getValueTime(key, type);
		if (valTime != null) {
			return valTime.t2().longValue();
		} else {
			return time;
		}
	}

	/**
	 * Returns the time of this Data object, i.e. the time of the last value added to it.
	 * 
	 * @return
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Merges the Data from another Data object into this Data object. This method is NOT 'synchronized'
	 * 
	 * @param cur
	 */
	public Data merge(Data cur) {
		time = cur.time;
		for (DataType type : cur.values.keySet()) {
			Map<String, Tuple<Object, Long>> dataTimes = cur.values.get(type);
			if (dataTimes != null) {
				Iterator<String> it = dataTimes.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					//set or replace
					setValue(key, type, cur.getValueTime(key, type));
				}
			}
		}
		return this;
	}

	/**
	 * Merges the Data from another Data object into this Data object, and checks whether any changes have been made. Only returns true if the 'new' object is
	 * equal to the already available data.
	 * 
	 * @param now
	 * @param checkCompletelyEqual
	 * @return
	 */
	public boolean mergeCheckEqual(Data now, boolean checkCompletelyEqual) {
		time = now.time;
		boolean ret = true;
		if (values.size() != now.values.size()) {
			ret = false;
		}
		for (DataType type : now.values.keySet()) {
			Map<String, Tuple<Object, Long>> nowList = now.values.get(type);
			if (nowList != null) {
				Map<String, Tuple<Object, Long>> oldList = values.get(type);

				if (oldList == null || oldList.size() != nowList.size()) {
					ret = false;
				}
				Iterator<String> it = nowList.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();

					Tuple<Object, Long> val = now.getValueTime(key, type);
					Tuple<Object, Long> oldval = oldList == null ? null : oldList.get(key);
					if (val == null && oldval != null || val != null && oldval == null) {
						ret = false;
					}
					if (val != null && oldval != null && !val.t1().equals(oldval.t1())) {
						ret = false;
					}
					//only store the value if the data differs so far or checkCompletelyEqual is set
					if (ret && !checkCompletelyEqual)
						continue;
					if (val != null)
						setValue(key, type, val);
				}
			}
		}
		return ret;
	}

	/**
	 * Merges aggregates from another Data object into this Data object. This method is NOT 'synchronized'
	 * 
	 * @param cur
	 */
	public void mergeAggregates(Data cur) {
		time = Math.max(time, cur.time);
		for (DataType type : cur.values.keySet()) {
			if (type.isAggregate()) {
				Map<String, Tuple<Object, Long>> dataTimes = cur.values.get(type);
				if (dataTimes != null) {

					Iterator<String> it = dataTimes.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						setValue(key, type, cur.getValueTime(key, type));
					}
				}
			}
		}
	}

	/**
	 * Creates a clone of this Data object.
	 */
	@Override
	public Data clone() {
		Data ret = new Data(time);
		for (DataType type : values.keySet()) {
			Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
			if (dataTimes != null) {
				Iterator<String> it = dataTimes.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					ret.setValue(key, type, getValueTime(key, type));
				}
			}
		}
		return ret;
	}

	/**
	 * Creates a clone from the aggregates of this Data object (i.e. a new Data object with only the aggregate values from this Data object)
	 */
	public Data cloneAggregates() {
		Data ret = new Data(time);
		for (DataType type : values.keySet()) {
			if (type.isAggregate()) {
				Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
				if (dataTimes != null) {
					Iterator<String> it = dataTimes.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						ret.setValue(key, type, getValueTime(key, type));
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Creates a new Data object with only the specific DataType copied over from this Data object.
	 * 
	 * @param type
	 * @return
	 */
	public Data clone(DataType type) {

		Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
		if (dataTimes != null) {
			Data ret = new Data(time);
			Iterator<String> ite = dataTimes.keySet().iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				ret.setValue(key, type, getValueTime(key, type));
			}
			return ret;

		}
		return null;
	}

	/**
	 * Creates a new Data objects with only specific sensor and corresponding DataType
	 * 
	 * @param type
	 * @return
	 */
	public Data clone(String key, DataType type) {

		Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
		if (dataTimes != null) {
			Tuple<Object, Long> valTime = getValueTime(key, type);
			// Because getValueTime falls back to any value, the returned Data may carry another
			// sensor's value stored under key.
			if (valTime != null) {
				return new Data(time).setValue(key, type, valTime);
			}
		}
		return null;
	}

	/**
	 * Creates a clone of this Data object with only the DataType that are 'checked' by the respective Data.Checker object.
	 * 
	 * @param checker
	 * @return
	 */
	public Data clone(Checker checker) {
		Data ret = new Data(time);
		for (DataType type : values.keySet()) {
			if (checker.isChecked(type)) {
				Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
				if (dataTimes != null) {
					Iterator<String> iter = dataTimes.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						ret.setValue(key, type, getValueTime(key, type));
					}
				}
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		Stringer string = new Stringer(", ");
		for (DataType type : values.keySet()) {
			Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
			if (dataTimes != null) {
				Iterator<String> iter = dataTimes.keySet().iterator();

				while (iter.hasNext()) {
					String key = iter.next();
					Object val = getValue(key, type);
					if (val instanceof Integer) {
						string.append(type.toString(((Integer) val).intValue()));
					} else if (val instanceof Long) {
						string.append(type.toString(((Long) val).longValue()));
					} else if (val instanceof Double) {
						string.append(type.toString(((Double) val).doubleValue()));
					} else if (val instanceof Float) {
						string.append(type.toString(((Float) val).floatValue()));
					} else if (val instanceof String) {
						String aString = (String) val;
						string.append(type.toProperString()).appendNoDelim(" = ").appendNoDelim(aString);
					} else if (val instanceof byte[]) {
						String aString = StringUtil.toReadableString((byte[]) val);
						string.append(type.toProperString()).appendNoDelim(" = ").appendNoDelim(aString);
					} else if (val instanceof int[]) {
						String aString = StringUtil.toString((int[]) val, ",");
						string.append(type.toProperString()).appendNoDelim(" = ").appendNoDelim(aString);
					} else if (val instanceof float[]) {
						String aString = StringUtil.toString((float[]) val, ",", type.decimals);
						if (aString != null) {
							string.append(type.toProperString()).appendNoDelim(" = ").appendNoDelim(aString);
						}
					} else if (val instanceof double[]) {
						String aString = StringUtil.toString((double[]) val, ",", type.decimals);
						string.append(type.toProperString()).appendNoDelim(" = ").appendNoDelim(aString);
					} else if (val != null) {
						string.append(type.toProperString()).appendNoDelim(" = ").appendNoDelim(val.toString() + " (" + val.getClass().getSimpleName() + ")");
					}
				}
			}
		}
		string.append(TimeUtil.formatTime(getTime()));
		return string.toString();
	}

	/**
	 * Returns null when no values exist. Keys are translated only when a translator is given.
	 */
	public JSONObject toJSON(SensorIdTranslator translator) {
		JSONArray dataTypes = new JSONArray();
		for (DataType type : values.keySet()) {
			Map<String, Tuple<Object, Long>> dataTimes = values.get(type);
			if (dataTimes != null) {
				Iterator<String> iter = dataTimes.keySet().iterator();
				while (iter.hasNext()) {
					String txKey = iter.next();

					String sensorId = txKey;
					if (translator != null) {
						sensorId = translator.translate(txKey);
					}
					Object val = getValue(txKey, type);
					JSONObject entry = type.toJSON(val, sensorId);
					dataTypes.put(entry);
				}
			}
		}
		if (dataTypes.length() == 0) {
			return null;
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put(JSoNField.VALUES.toString(), dataTypes);
			obj.put(JSoNField.TIME.toString(), getTime());

		} catch (JSONException e) {
			LLog.e("Could not create JSON object", e);
		}
		return obj;
	}

	public static Data fromJSON(String s) {
		try {
			JSONObject obj = new JSONObject(s);
			return fromJSON(obj);
		} catch (JSONException e) {
			LLog.e("Could not create JSON object from " + s, e);
		}
		return null;
	}

	/**
	 * Requires a TIME field; -1 is treated as missing. An entry with a null class name causes a
	 * NullPointerException. Entries with an unknown DataType are skipped. Float entries are read
	 * and stored as Double.
	 */
	public static Data fromJSON(JSONObject obj) {
		long time = JSoNHelper.get(obj, JSoNField.TIME, -1L);
		if (time == -1) {
			return null;
		}
		JSONArray dataTypes = JSoNHelper.get(obj, JSoNField.VALUES);
		if (dataTypes == null) {
			return null;
		}
		Data data = new Data(time);
		try {
			for (int i = 0; i < dataTypes.length(); i++) {
				JSONObject entry = dataTypes.getJSONObject(i);
				String sensorId = JSoNHelper.get(entry, JSoNField.SENSORID, (String) null);
				String cls = JSoNHelper.get(entry, JSoNField.CLASS, (String) null);
				String d_type = JSoNHelper.get(entry, JSoNField.DATATYPE, (String) null);
				DataType type = DataType.fromJSONString(d_type);
				if (type != null) {
					// The values are auto-boxed, selecting the Integer, Double, Long or String add
					// overloads, each stamped with this object's time.
					if (cls.equalsIgnoreCase("Integer")) {
						int val = JSoNHelper.get(entry, JSoNField.VALUE, 0);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("Double")) {
						double val = JSoNHelper.get(entry, JSoNField.VALUE, 0d);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("Float")) {
						double val = JSoNHelper.get(entry, JSoNField.VALUE, 0d);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("Long")) {
						long val = JSoNHelper.get(entry, JSoNField.VALUE, 0L);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("String")) {
						String val = JSoNHelper.get(entry, JSoNField.VALUE, (String) null);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("int[]")) {
						int[] val = JSoNHelper.get(entry, JSoNField.VALUE, new int[0]);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("float[]")) {
						float[] val = JSoNHelper.get(entry, JSoNField.VALUE, new float[0]);
						data.add(sensorId, type, val);
					} else if (cls.equalsIgnoreCase("double[]")) {
						double[] val = JSoNHelper.get(entry, JSoNField.VALUE, new double[0]);
						data.add(sensorId, type, val);
					} else {
						//we know nothing but we must convert the value to string
						LLog.d("Unknown classname: " + cls);
						String val = JSoNHelper.get(entry, JSoNField.VALUE, (String) null);
						data.add(sensorId, type, val);
					}
				}
			}
		} catch (JSONException e) {
			LLog.e("Could not create Data from JSON object", e);
		}
		return data;
	}

	public Tuple<String, String> toNameValueString() {
		Stringer names = new Stringer("\n");
		Stringer values = new Stringer("\n");

		for (DataType type : this.values.keySet()) {
			Map<String, Tuple<Object, Long>> dataTimes = this.values.get(type);
			if (dataTimes != null) {
				Iterator<String> iter = dataTimes.keySet().iterator();
				while(iter.hasNext()) {
					String key = iter.next();
					
					Object val = getValue(key, type);
					if (val instanceof Double) {
						Double dval = (Double) val;
						names.append(type.toProperString());
						values.append(type.toValueString(dval.doubleValue(), true, false));
					} else if (val instanceof Float) {
						Float fval = (Float) val;
		
						names.append(type.toProperString());
						values.append(type.toValueString(fval.floatValue(), true, false));
					} else if (val instanceof Integer) {
						Integer ival = (Integer) val;
						names.append(type.toProperString());
						values.append(type.toValueString(ival.intValue(), true, false));
					} else if (val instanceof Long) {
						Long lval = (Long) val;
						names.append(type.toProperString());
						values.append(type.toValueString(lval.longValue(), true, false));
					} else if (val instanceof String) {
						String sval = (String) val;
						if (!sval.equals("")) {
							names.append(type.toProperString());
							values.append(sval);
						}
					} else if (val instanceof byte[]) {
						String sval = StringUtil.toHex((byte[]) val);
						names.append(type.toProperString());
						values.append(sval);
					} else if (val instanceof int[]) {
						String sval = StringUtil.toString((int[]) val, ", ");
						names.append(type.toProperString());
						values.append(sval);
					} else if (val instanceof double[]) {
						String sval = StringUtil.toString((double[]) val, ", ", type.decimals) + " " + type.getUnit().toString();
						names.append(type.toProperString());
						values.append(sval);
					} else if (val instanceof float[]) {
						String sval = StringUtil.toString((float[]) val, ", ", type.decimals) + " " + type.getUnit().toString();
						names.append(type.toProperString());
						values.append(sval);
					} else if (val != null) {
						LLog.d("Could not create NameValueString for " + type + " = " + val.toString() + " (" + val.getClass().getSimpleName() + ")");
					}
				}
			}
		}

		return new Tuple<String, String>(names.toString(), values.toString());
	}

	public Tuple<String, String> toNameValueString(String id, DataType type) {
		return toNameValueString(id, type, 0);
	}

	private Tuple<String, String> toNameValueString(String id, DataType type, float updatefreq) {
		String val = toValueString(id, type);
		if (val != null) {
			return new Tuple<String, String>(type.toProperString(), val);
		}
		return null;
	}

	public String toValueString(String key, DataType type) {
		return toValueString(key, type, true, 0, 0f, 0f, false);
	}

	/**
	 * Creates the value String, followed by the unit if includeUnit is set
	 * 
	 * @param type
	 * @param includeUnit
	 * @return
	 */
	public String toValueString(String key, DataType type, boolean includeUnit) {
		return toValueString(key, type, includeUnit, 0, 0f, 0f, false);
	}

	public String toValueString(String key, DataType type, float offset) {
		return toValueString(key, type, true, 0, offset, 0f, false);
	}

	public String toValueString(String key, DataType type, int mask) {
		return toValueString(key, type, true, mask, 0f, 0f, false);
	}

	/**
	 * Returns an empty string when no value can be formatted; the unit is appended after a space
	 * only when present and includeUnit is set.
	 */
	private String toValueString(String key, DataType type, boolean includeUnit, int mask, float offset, float ignoreValuesBelow, boolean ignoreValuesBelowSquare) {
		String[] val = _toValueString(key, type, false, mask, offset, ignoreValuesBelow, ignoreValuesBelowSquare);
		if (val == null || val.length == 0) {
			return "";
		}
		if (val.length == 1 || !includeUnit) {
			return val[0];
		}
		return val[0] + " " + val[1];
	}

	public String[] toValueStringParts(String key, DataType type) {
		return _toValueString(key, type, false, 0, 0f, 0f, false);
	}

	/**
	 * Returns a two element array with the value as first String and the unit as second element
	 * 
	 * @param type
	 * @param voice
	 * @return
	 */
	private String[] _toValueString(String key, DataType type, boolean voice, int mask, float offset, float ignoreValuesBelow, boolean ignoreValuesBelowSquare) {
		Object val = getValue(key, type);
		if (val == null) {
			return null;
		}
		if (val instanceof Double) {
			Double dval = (Double) val + offset;
			//filter small values if requested
			if (ignoreValuesBelow > 0) {
				if (ignoreValuesBelowSquare && Math.abs(dval.doubleValue()) < 1.0d) {
					dval = dval * dval;
				}
				if (Math.abs(dval.doubleValue()) < ignoreValuesBelow) {
					dval = 0.0d;
				}
			}
			return type.toValueString(voice, dval.doubleValue());
		} else if (val instanceof Float) {
			Float fval = (Float) val + offset;
			//filter small values if requested
			if (ignoreValuesBelow > 0) {
				if (ignoreValuesBelowSquare && Math.abs(fval.floatValue()) < 1.0f) {
					fval = fval * fval;
				}
				if (Math.abs(fval.floatValue()) < ignoreValuesBelow) {
					fval = 0.0f;
				}
			}
			return type.toValueString(voice, fval.floatValue());
		} else if (val instanceof Integer) {
			Integer ival = ((Integer) val).intValue() + (int) offset;
			//apply the mask if one is given
			Integer mval = (mask != 0 ? (ival & mask) : ival);
			return type.toValueString(voice, mval.intValue());
		} else if (val instanceof Long) {
			// The offset is truncated to int before it is added to a Long.
			Long lval = ((Long) val).longValue() + (int) offset;
			return type.toValueString(voice, lval.longValue());
		} else if (val instanceof String) {
			return new String[] { (String) val };
		} else if (val instanceof byte[]) {
			return new String[] { StringUtil.toHex((byte[]) val) };
		} else if (val instanceof int[]) {
			return new String[] { StringUtil.toString((int[]) val, ", ") };
		} else if (val instanceof double[]) {
			if (voice) {
				return new String[] { StringUtil.toString((double[]) val, ", ", type.decimals), type.getUnit().toVoiceString() };
			} else {
				return new String[] { StringUtil.toString((double[]) val, ", ", type.decimals), type.getUnit().toString() };
			}
		} else if (val instanceof float[]) {
			if (voice) {
				return new String[] { StringUtil.toString((float[]) val, ", ", type.decimals), type.getUnit().toVoiceString() };
			} else {
				return new String[] { StringUtil.toString((float[]) val, ", ", type.decimals), type.getUnit().toString() };
			}
		}

		LLog.d("Could not create NameValueString for " + type + " = " + val.toString() + " (" + val.getClass().getSimpleName() + ")");
		return null;
	}

	/**
	 * Only moves time forward; earlier times are ignored.
	 */
	public void setTime(long time) {
		if (time > this.time) {
			this.time = time;
		}
	}

	/**
	 * Returns true when now has the type and this does not. Only the first key with formatted
	 * parts on both sides decides the result; the rest are not checked. Each key is looked up in
	 * both objects, so the fallback of getValueTime applies.
	 */
	public boolean valueChanged(Data now, DataType type) {
		if (now.hasDataType(type)) {
			if (hasDataType(type)) {
				//compare the formatted values rather than the raw objects
				Map<String, Tuple<Object, Long>> dataTimes = now.values.get(type);
				if (dataTimes != null) {
					Iterator<String> it = dataTimes.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						String[] thenVal = toValueStringParts(key, type);
						String[] nowVal = now.toValueStringParts(key, type);
						if (thenVal != null && thenVal.length > 0 && nowVal != null && nowVal.length > 0) {
							return !thenVal[0].equals(nowVal[0]);
						}
					}
				}
				return true;
			} else {
				return true;
			}
		}
		return false;
	}

	public boolean valueChanged(Data now) {
		if (now == null) {
			return false;
		}

		for (DataType type : DataType.values()) {
			if (valueChanged(now, type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the shared history without the lock.
	 */
	public static int getHistoryLength(String sensorId, DataType type) {
		Map<String, List<Object>> sensorHistory = history.get(type);
		if (sensorHistory == null) {
			return 0;
		}
		//now get the specific history for this sensor.
		List<Object> historySensor = sensorHistory.get(sensorId);
		if (historySensor == null) {
			return 0;
		}
		return historySensor.size();
	}

	/**
	 * Clears the list but keeps it in the map, so later adds with keepHistory append to the same
	 * list.
	 */
	public static void historyClear(String sensorId, DataType type) {
		Map<String, List<Object>> sensorHistory = history.get(type);
		if (sensorHistory == null) {
			return;

		}
		//now get the specific history for this sensor.
		List<Object> historySensor = sensorHistory.get(sensorId);
		if (historySensor == null) {
			return;
		}
		synchronized (history) {
			historySensor.clear();
		}

	}

	/**
	 * Skips the first howMany entries, not the last: with 10 stored values and howMany = 3 this
	 * returns the 7 values at indexes 3 to 9. Returns an empty array when fewer than howMany
	 * values are stored. Non-numeric entries become NaN via _getDouble.
	 */
	public static double[] getHistoryAsDoubles(String sensorId, DataType type, int howMany) {
		double[] ret = new double[0];
		Map<String, List<Object>> sensorHistory = history.get(type);
		if (sensorHistory == null) {
			return ret;

		}
		//now get the specific history for this sensor.
		List<Object> historySensor = sensorHistory.get(sensorId);
		if (historySensor == null) {
			return ret;
		}
		if (historySensor.size() < howMany) {
			return ret;
		}
		// Only the copy is locked; a historyClear after the unlocked size check above leaves
		// fewer than howMany values, which gives an empty array.
		synchronized (history) {
			//lock while copying the array
			ret = new double[Math.max(0, historySensor.size() - howMany)];
			for (int i = 0; i < ret.length; i++) {
				Object val = historySensor.get(i + howMany);
				ret[i] = _getDouble(val);
			}
		}
		return ret;
	}
}
