/*
 * Describes one input field to render: title, default and placeholder text, allowed values,
 * validation, accessories, and flags for disabled, hashed and masked input. It also carries a
 * KeyboardType that maps to Android InputType flags. All setters are protected, so values can only
 * be assigned from this package or from subclasses, while other code only reads. The accessor pair
 * getAccessories and hasAccessories never hands out null, and keyboardType starts as DEFAULT so a
 * field without a keyboard setting still yields a valid input type.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.InputType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Field to render
 */
public class Field extends RefEntity implements Serializable {

	/**
	 * Each constant pairs an android.text.InputType value, returned by getType, with a rawInput
	 * flag returned by isRawInput. Only NUMPAD sets rawInput to true. TEXT and DEFAULT both map to
	 * TYPE_CLASS_TEXT, so they give the same input type.
	 */
	public enum KeyboardType {
		PHONE(InputType.TYPE_CLASS_PHONE, false),
		TEXT(InputType.TYPE_CLASS_TEXT, false),
		NUMPAD(InputType.TYPE_CLASS_NUMBER, true),
		DEFAULT(InputType.TYPE_CLASS_TEXT, false),
		/**
		 * Combines the text class with the email-address variation by bitwise OR, so one int
		 * carries both flags: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
		 */
		EMAIL(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);

		private boolean rawInput;
		private int keyboardType;

		KeyboardType(int keyboardType, boolean rawInput) {
			this.keyboardType = keyboardType;
			this.rawInput = rawInput;
		}

		public final int getType() {
			return keyboardType;
		}

		public final boolean isRawInput() {
			return rawInput;
		}

	}

	public enum Type {
		TEXT
	}

	private List<Accessory> accessories;
	private String defaultValue;
	private boolean disabled;
	private boolean hashed;
	private String infoUrl;
	private boolean masked;
	private String placeholderText;
	private List<String> possibleValues;
	private String title;
	private Type type;
	private Validation validation;
	/**
	 * Starts as DEFAULT, so a field whose keyboard type is never assigned reports TYPE_CLASS_TEXT
	 * with rawInput false.
	 */
	private KeyboardType keyboardType = KeyboardType.DEFAULT;

	public List<Accessory> getAccessories() {
		// A null list is replaced by Collections.emptyList() and the replacement is stored back in
		// the field. That list is immutable, so callers must not try to add to what this returns.
		if (accessories == null) {
			accessories = Collections.emptyList();
		}
		return accessories;
	}


	public String getDefaultValue() {
		return defaultValue;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public KeyboardType getKeyboardType() {
		return keyboardType;
	}

	public String getPlaceholderText() {
		return placeholderText;
	}

	/**
	 * Unlike accessories, this has no empty default and returns null when no values were set.
	 */
	public List<String> getPossibleValues() {
		return possibleValues;
	}

	public String getTitle() {
		return title;
	}

	public Type getType() {
		return type;
	}

	public Validation getValidation() {
		return validation;
	}


	/**
	 * Goes through getAccessories rather than the field, so a missing list counts as "no
	 * accessories" instead of throwing NullPointerException.
	 */
	public boolean hasAccessories() {
		return !getAccessories().isEmpty();
	}

	public boolean hasValidation() {
		return validation != null;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isHashed() {
		return hashed;
	}

	public boolean isMasked() {
		return masked;
	}

	protected void setAccessories(List<Accessory> accessories) {
		this.accessories = accessories;
	}

	protected void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	protected void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	protected void setHashed(boolean hashed) {
		this.hashed = hashed;
	}

	protected void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}

	protected void setMasked(boolean masked) {
		this.masked = masked;
	}

	protected void setPlaceholderText(String placeholderText) {
		this.placeholderText = placeholderText;
	}

	protected void setPossibleValues(List<String> possibleValues) {
		this.possibleValues = possibleValues;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	protected void setType(Type type) {
		this.type = type;
	}

	protected void setValidation(Validation validation) {
		this.validation = validation;
	}

	@Override
	public String toString() {
		return new StringBuffer("Field{")
				.append("title='").append(title).append('\'')
				.append(", type='").append(type).append('\'')
				.append(", keyboardType='").append(keyboardType).append('\'')
				.append(", disabled=").append(disabled)
				.append(", defaultValue='").append(defaultValue).append('\'')
				.append(", possibleValues=").append(possibleValues)
				.append(", placeholderText='").append(placeholderText).append('\'')
				.append(", validation=").append(validation)
				.append(", accessories=").append(accessories)
				.append(", hashed=").append(hashed)
				.append(", masked=").append(masked)
				.append(", infoUrl='").append(infoUrl).append('\'')
				.append('}')
				.toString();
	}

}
