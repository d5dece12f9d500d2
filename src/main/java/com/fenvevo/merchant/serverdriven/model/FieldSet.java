/*
 * Groups Field objects in a map under string keys, together with a type string and an ordered
 * display list of DisplayType values. getField bridges the two: it turns a DisplayType into its
 * lowercase name and uses that as the map key. For example, EXPIRATION_MONTH looks up
 * "expiration_month".
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FieldSet extends RefEntity implements Serializable {

	public enum DisplayType {
		NAME, NUMBER, EXPIRATION_MONTH, EXPIRATION_YEAR, CVV;

		/**
		 * The lowercased name is the exact key getField passes to the fields map, so changing this
		 * format changes every lookup.
		 */
		@Override
		public final String toString() {
			return name().toLowerCase();
		}
	}

	private Map<String, Field> fields;
	private String type;
	private List<DisplayType> display;

	public List<DisplayType> getDisplay() {
		return display;
	}

	/**
	 * Returns null when no field is stored under the key, and throws NullPointerException if the
	 * fields map was never set.
	 */
	public Field getField(DisplayType key) {
		return fields.get(key.toString());
	}

	public Map<String, Field> getFields() {
		return fields;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return new StringBuffer("FieldSet{")
				.append("fields=").append(fields)
				.append(", type='").append(type).append('\'')
				.append(", display=").append(display)
				.append('}')
				.toString();
	}
}
