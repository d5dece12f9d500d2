package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

/**
 * The sections, by ref, that a section's control shows or hides.
 */
public class ToggleControls implements Serializable {

	private List<String> sectionRefs;

	public List<String> getSectionRefs() {
		return sectionRefs;
	}

	@Override
	public String toString() {
		return "ToggleControls{" +
				"sectionRefs=" + sectionRefs +
				'}';
	}
}
