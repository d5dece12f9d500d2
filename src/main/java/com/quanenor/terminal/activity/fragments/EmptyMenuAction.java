package com.quanenor.terminal.activity.fragments;

import com.quanenor.terminal.activity.others.MenuItem2;

/**
 * A MenuItem2.Action that does nothing.
 */
class EmptyMenuAction implements MenuItem2.Action {
	public void run() {
	}
}
