/*
 * Describes one screen: its type, texts, image map, animation, progress, sections, buttons, switch
 * control, url, skippable flag and a free-form suppInfo map. Buttons and sections are looked up by
 * ref through RefEntity.getEntity. Both lists become immutable empty lists when absent, so lookups
 * return null instead of failing. getSuppInfo(key, class) gives typed access to the suppInfo map.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Screen extends RefEntity implements Serializable {

	public static final String IMAGES = "images";
	public static final String RECEIPT_URLS = "receipt_urls";

	public enum Type {
		GENERIC_TABLE,
		PAYMENT_OPTIONS,
		INFORMATION,
		READ_CARD,
		SMS_ENTRY,
		MANUAL_PAYMENT,
		RECEIPT,
		APP_SELECT,
		TX_FAILED,
		SIGNATURE,
		INSTALLMENTS,
		TRANSACTION_PROGRESS,
		ADYEN_PAYMENT,
		TIPPING,
		STONE_PAYMENT
	}

	private Animation animation;
	private List<ButtonData> buttons;
	private Map<String, String> image;
	private String message;
	private Integer progress;
	private List<Section> sections;
	private boolean skippable;
	private String subtitle;
	private Map<String, Object> suppInfo;
	private SwitchControl switchControl;
	private String text;
	private String title;
	private Type type;
	private String url;


	public Animation getAnimation() {
		return animation;
	}

	/**
	 * Returns the first button with exactly this ref, or null.
	 */
	public ButtonData getButton(String ref) {
		return getEntity(getButtons(), ref);
	}

	public List<ButtonData> getButtons() {
		// Stores Collections.emptyList() in place of null. That list is immutable, so callers must
		// not add buttons to the returned list.
		if (buttons == null) {
			buttons = Collections.emptyList();
		}
		return buttons;
	}

	public Map<String, String> getImage() {
		return image;
	}

	public String getMessage() {
		return message;
	}

	public Integer getProgress() {
		return progress;
	}

	public Section getSection(String ref) {
		return getEntity(getSections(), ref);
	}

	public List<Section> getSections() {
		// Same null replacement as buttons, so getSection and callers iterating sections never see
		// null.
		if (sections == null) {
			sections = Collections.emptyList();
		}

		return sections;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public Map<String, Object> getSuppInfo() {
		return suppInfo;
	}

	public SwitchControl getSwitchControl() {
		return switchControl;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public Type getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasSwitchControl() {
		return switchControl != null;
	}

	public boolean isSkippable() {
		return skippable;
	}

	protected void setType(Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Screen{" +
				"ref='" + ref + '\'' +
				", type='" + type + '\'' +
				", title='" + title + '\'' +
				", subtitle='" + subtitle + '\'' +
				", sections=" + sections +
				", buttons=" + buttons +
				'}';
	}

	/**
	 * Returns typed {@link Screen#suppInfo} object for given key or null if object is not present key or of wrong type
	 *
	 * @param key        object key in map
	 * @param classOfT   object class type
	 * @param <T>        generic type to return
	 * @return object as T or null
	 */
	public <T> T getSuppInfo(String key, Class<T> classOfT) {
		// Returns null when the map is missing, the key is absent, the value is null
		// (isInstance(null) is false) or the value has another type. No conversion is done: a
		// stored Double 2.0 requested as Integer.class gives null. Instances of subclasses of
		// classOfT are accepted.
		if (suppInfo != null && suppInfo.containsKey(key) && classOfT.isInstance(getSuppInfo().get(key))) {
			return classOfT.cast(getSuppInfo().get(key));
		}

		return null;
	}

}
