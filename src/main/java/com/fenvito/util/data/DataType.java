package com.fenvito.util.data;

import com.fenvito.util.json.JSoNField;
import com.fenvito.util.json.JSoNHelper;
import com.fenvito.util.util.Format;
import com.fenvito.util.util.StringUtil;

import org.json.JSONObject;

/**
 * The kinds of values a Data object holds, each with its unit and the number of decimals it is
 * shown with. Integer, long and float values are formatted through the double methods.
 */
public enum DataType {
	/** latitude and longitude */
	LOCATION(Unit.DEGREES, 6, false),
	ALTITUDE(Unit.METER, 0, false),
	/** rise over ground distance between two fixes */
	SLOPE(Unit.NONE, 2, false),
	BEARING(Unit.DEGREES, 0, false),
	SPEED(Unit.METER_PER_SECOND, 1, false),
	/** total distance travelled, summed over all fixes */
	DISTANCE(Unit.METER, 0, true),
	/** distance since the previous fix */
	DISTANCE_DELTA(Unit.METER, 1, false),
	SATELLITES_USED(Unit.NONE, 0, false);

	/**
	 * text is for display, voice for speech output; NONE has neither.
	 */
	public enum Unit {
		NONE("", ""),
		METER("m", "meter"),
		METER_PER_SECOND("m/s", "meter per second"),
		DEGREES("°", "degrees");

		private final String text;
		private final String voice;

		Unit(String text, String voice) {
			this.text = text;
			this.voice = voice;
		}

		@Override
		public String toString() {
			return text;
		}

		public String toVoiceString() {
			return voice;
		}
	}

	public final int decimals;
	private final Unit unit;
	/**
	 * Only DISTANCE is an aggregate.
	 */
	private final boolean aggregate;

	DataType(Unit unit, int decimals, boolean aggregate) {
		this.unit = unit;
		this.decimals = decimals;
		this.aggregate = aggregate;
	}

	public Unit getUnit() {
		return unit;
	}

	/**
	 * Every type listed here is produced by a device of the app.
	 */
	public boolean isSupported() {
		return true;
	}

	/**
	 * Whether the value sums up earlier measurements rather than being one measurement.
	 */
	public boolean isAggregate() {
		return aggregate;
	}

	/**
	 * Readable name, e.g. "Distance delta" for DISTANCE_DELTA.
	 */
	public String toProperString() {
		// toLowerCase uses the default locale.
		String name = name().replace('_', ' ').toLowerCase();
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * The constant's name, as toJSON writes it; null when no type has that name.
	 */
	public static DataType fromJSONString(String name) {
		// Exact, case-sensitive match on the constant name; a null name gives null.
		for (DataType type : values()) {
			if (type.name().equals(name)) return type;
		}
		return null;
	}

	/**
	 * Entry with sensor id, data type, class name (e.g. "Double", "double[]") and value, as
	 * Data.fromJSON reads it.
	 */
	public JSONObject toJSON(Object value, String sensorId) {
		JSONObject obj = new JSONObject();
		JSoNHelper.set(obj, JSoNField.SENSORID, sensorId);
		JSoNHelper.set(obj, JSoNField.DATATYPE, name());
		// A null value writes only sensor id and data type, no class or value entries.
		if (value != null) {
			// getSimpleName gives "Double" for a boxed double and "double[]" for a double array.
			JSoNHelper.set(obj, JSoNField.CLASS, value.getClass().getSimpleName());
			JSoNHelper.set(obj, JSoNField.VALUE, value);
		}
		return obj;
	}

	/**
	 * "Name = value unit", e.g. "Speed = 4.2 m/s".
	 */
	public String toString(double value) {
		return toProperString() + " = " + toValueString(value, true, false);
	}

	public String toValueString(double value, boolean includeUnit, boolean voice) {
		String[] parts = toValueString(voice, value);
		// Types without a unit give one part, so the unit is left out whatever includeUnit says.
		if (parts.length == 1 || !includeUnit) return parts[0];
		return parts[0] + " " + parts[1];
	}

	/**
	 * The value with this type's decimals and, unless the type has no unit, the unit.
	 */
	public String[] toValueString(boolean voice, double value) {
		// Decimals come from the type, e.g. 0 for ALTITUDE and 6 for LOCATION.
		String text = Format.format(value, decimals);
		if (unit == Unit.NONE) return new String[] { text };
		// voice picks the spoken unit, e.g. "meter per second" instead of "m/s".
		return new String[] { text, voice ? unit.toVoiceString() : unit.toString() };
	}

	/**
	 * Elements joined with ", ", each with this type's decimals, without a unit.
	 */
	public String toValueString(float[] values) {
		return StringUtil.toString(values, ", ", decimals);
	}

	public String toValueString(double[] values) {
		return StringUtil.toString(values, ", ", decimals);
	}

	public String toVoiceString(double value) {
		return toValueString(value, true, true);
	}

	/**
	 * Text values are spoken as they are, without a unit.
	 */
	public String toVoiceString(String value) {
		return value;
	}

	public String toVoiceString(float[] values) {
		return withVoiceUnit(toValueString(values));
	}

	public String toVoiceString(double[] values) {
		return withVoiceUnit(toValueString(values));
	}

	private String withVoiceUnit(String text) {
		// The unit follows the whole list once, not each element.
		if (unit == Unit.NONE) return text;
		return text + " " + unit.toVoiceString();
	}
}
