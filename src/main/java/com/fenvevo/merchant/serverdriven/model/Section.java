/*
 * A section of a screen with a title, text, footer, background, buttons, fields or a fieldset,
 * toggle conditions and controls, a url, and hidden and optional flags. Field lookup by ref goes
 * through RefEntity.getEntity over the fields list. That list starts empty, so getField returns
 * null rather than throwing when nothing was assigned.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Section extends RefEntity implements Serializable {

	/**
	 * Constant names are lowercase, so name() and valueOf use exactly "transparent" and "opaque".
	 */
	public enum Background {
		transparent, opaque
	}

	private String animation;
	private Background background;
	/**
	 * Has no empty default, so getButtons may return null, unlike Screen.getButtons.
	 */
	private List<ButtonData> buttons;
	private FieldSet fieldset;
	private String footer;
	private boolean hidden;
	private boolean optional;
	private String text;
	private String title;
	private List<ToggleCondition> toggleConditions;
	private ToggleControls toggleControls;
	private String url;
	private List<Field> fields;

	{
		// Runs for every instance before the constructor body, so fields starts as an immutable
		// empty list. A later setFields call replaces it, and setFields(null) brings back a null
		// list; getField still copes because getEntity accepts a null list.
		fields = Collections.emptyList();
	}

	public String getAnimation() {
		return animation;
	}

	public Background getBackground() {
		return background;
	}

	public List<ButtonData> getButtons() {
		return buttons;
	}

	/**
	 * Returns the first field with exactly this ref, or null when there is none.
	 */
	public Field getField(String ref) {
		return getEntity(getFields(), ref);
	}

	public List<Field> getFields() {
		return fields;
	}

	public FieldSet getFieldset() {
		return fieldset;
	}

	public String getFooter() {
		return footer;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public List<ToggleCondition> getToggleConditions() {
		return toggleConditions;
	}

	public ToggleControls getToggleControls() {
		return toggleControls;
	}

	public String getUrl() {
		return url;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	protected void setBackground(Background background) {
		this.background = background;
	}

	public void setButtons(List<ButtonData> buttons) {
		this.buttons = buttons;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public void setFieldset(FieldSet fieldset) {
		this.fieldset = fieldset;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setToggleControls(ToggleControls toggleControls) {
		this.toggleControls = toggleControls;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Leaves out text, title's neighbour background, and toggleConditions, so those fields
		// never show up in logs of a Section.
		return new StringBuffer("Section{")
				.append("optional=").append(optional)
				.append(", title='").append(title).append('\'')
				.append(", footer='").append(footer).append('\'')
				.append(", toggleControls=").append(toggleControls)
				.append(", fields=").append(fields)
				.append(", fieldset=").append(fieldset)
				.append(", url='").append(url).append('\'')
				.append(", hidden=").append(hidden)
				.append(", buttons=").append(buttons)
				.append(", animation='").append(animation).append('\'')
				.append('}')
				.toString();
	}
}
