package com.quanenor.terminal.activity.fragments;

import com.quanenor.terminal.activity.others.MenuItem2;

/**
 * Implements MenuItem2.Action and adds no members of its own.
 */
class EmptyMenuAction implements MenuItem2.Action {
	
}
