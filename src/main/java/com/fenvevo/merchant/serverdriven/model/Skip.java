package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * Lets a button skip ahead: the ref names the screen it goes to.
 */
public class Skip extends RefEntity implements Serializable {

	@Override
	public String toString() {
		return "Skip{" +
				"ref='" + ref + '\'' +
				'}';
	}
}
