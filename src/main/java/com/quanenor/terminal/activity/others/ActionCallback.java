/*
 * Two no-argument callbacks, one for confirming and one for dismissing.
 */
package com.quanenor.terminal.activity.others;

public interface ActionCallback {
	public void onConfirm();
	public void onDismiss();
}
