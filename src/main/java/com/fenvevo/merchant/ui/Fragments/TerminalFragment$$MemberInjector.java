package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * Sets the fragment's @Inject fields from the scope. Written by hand in toothpick-compiler's form:
 * the compiler leaves TerminalFragment out (pom.xml, toothpick_excludes) because its factory is
 * TerminalFragment$$Factory.
 */
public final class TerminalFragment$$MemberInjector implements MemberInjector<TerminalFragment> {
  @Override public void inject(TerminalFragment target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
  }
}
