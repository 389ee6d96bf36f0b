/*
 * Holds one named study setting as a type tag plus an untyped value, with typed accessors for
 * interval, colour and factor. toString writes the comma-separated text form "name,TYPE,value",
 * and parse reads it back.
 */
package com.zalrilio.chart.ta;

public class TAParameter implements Cloneable {

	public enum Type {
		INTERVAL, COLOR, FACTOR
	};

	private String name;
	private Type type;
	private Object value;

	public TAParameter(String name, Type type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The cast is unchecked, so a mismatch shows up as a ClassCastException at the caller; for
	 * example, getFactor on an INTERVAL parameter that holds an Integer.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		return (T) value;
	}

	public <T> void setValue(T value) {
		switch (type) {
		case INTERVAL:
			this.value = value;
			break;
		case COLOR:
			this.value = value;
			break;
		case FACTOR:
			this.value = value;
			break;
		default:
			break;
		}
	}

	public Integer getInterval() {
		return getValue();
	}

	public void setInterval(Integer value) {
		setValue(value);
	}

	public Integer getColor() {
		return getValue();
	}

	public void setColor(Integer value) {
		setValue(value);
	}

	public Float getFactor() {
		return getValue();
	}

	public void setFactor(Float value) {
		setValue(value);
	}

	public static TAParameter parse(String str) {
		TAParameter result = null;
		if (str != null) {
			// The limit of 3 parts keeps any further commas inside the value field.
			// "period,INTERVAL,14" gives name "period", type INTERVAL and Integer 14. An unknown
			// type name makes valueOf throw IllegalArgumentException, and a bad number throws
			// NumberFormatException.
			String[] s = str.split(",", 3);
				Type type = Enum.valueOf(Type.class, s[1]);
				Object value = null;
			switch (type) {
			case INTERVAL:
					value = Integer.valueOf(s[2]);
				break;
			case COLOR:
					value = Integer.valueOf(s[2]);
				break;
			case FACTOR:
					value = Float.valueOf(s[2]);
				break;
			default:
					value = null;
				break;
			}
			if (value != null) {
				result = new TAParameter(s[0], type, value);
			}
		}
		return result;
	}

	@Override
	public TAParameter clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the copy shares the original's value object
		// until setValue replaces it.
		return (TAParameter) super.clone();
	}

	@Override
	public String toString() {
		return name + "," + type + "," + value;
	}
}
