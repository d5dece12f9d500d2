package com.quanenor.terminal.activity.fragments;

import com.quanenor.terminal.activity.others.MenuItem;

/**
 * A MenuItem.Action that does nothing.
 */
class EmptyMenuAction implements MenuItem.Action {
	public void run() {
	}
}
