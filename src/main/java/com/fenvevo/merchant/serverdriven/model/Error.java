/*
 * Holds a JSON-RPC error: an integer code, a message and an optional Data payload. Data adds a
 * field reference, a list of field validations, a title, its own message and an optional Proposal,
 * which pairs a Directive with a Confirmation. hasProposal walks this chain, Error to Data to
 * Proposal, so callers can test for a proposal without checking each level for null. Each toString
 * prints nested objects through their own toString, so logging an Error shows the whole tree.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

/**
 * JSON-RPC Error object
 */
public class Error implements Serializable {

	private Data data;
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public Data getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns false when no Data is attached, so a bare error with only code and message never
	 * reports a proposal. Otherwise it is true only when Data holds a non-null Proposal, whether
	 * or not that proposal's directive or confirmation are set.
	 */
	public boolean hasProposal() {
		if (getData() == null) {
			return false;
		}

		return getData().getProposal() != null;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return new StringBuffer("Error{")
				.append("code=").append(code)
				.append(", data=").append(data)
				.append(", message='").append(message).append('\'')
				.append('}')
				.toString();
	}

	/**
	 * Pairs a Directive with a Confirmation, and nothing here requires either to be present. The
	 * two fields are package-private, so classes in this package can also read and assign them
	 * directly, bypassing the accessors.
	 */
	public static class Proposal {
		Directive directive;
		Confirmation confirmation;

		public Confirmation getConfirmation() {
			return confirmation;
		}

		public Directive getDirective() {
			return directive;
		}

		public void setConfirmation(Confirmation confirmation) {
			this.confirmation = confirmation;
		}

		public void setDirective(Directive directive) {
			this.directive = directive;
		}

		@Override
		public String toString() {
			return "Proposal{" +
					"directive=" + directive +
					", confirmation=" + confirmation +
					'}';
		}
	}

	/**
	 * JSON-RPC Error data object
	 */
	public static class Data {
		private String fieldRef;
		/**
		 * Not given a default, so getFieldValidations returns null rather than an empty list when
		 * no validations were set.
		 */
		private List<FieldValidation> fieldValidations;
		private String message;
		private String title;
		private Proposal proposal;

		public String getFieldRef() {
			return fieldRef;
		}

		public List<FieldValidation> getFieldValidations() {
			return fieldValidations;
		}

		public String getMessage() {
			return message;
		}

		public Proposal getProposal() {
			return proposal;
		}

		public String getTitle() {
			return title;
		}

		public void setFieldRef(String fieldRef) {
			this.fieldRef = fieldRef;
		}

		public void setFieldValidations(List<FieldValidation> fieldValidations) {
			this.fieldValidations = fieldValidations;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setProposal(Proposal proposal) {
			this.proposal = proposal;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return "Data{" +
					"fieldRef='" + fieldRef + '\'' +
					", fieldValidations=" + fieldValidations +
					", message='" + message + '\'' +
					", title='" + title + '\'' +
					", proposal=" + proposal +
					'}';
		}
	}

}
