/*
 * Toothpick factory that builds a TerminalFragment with a plain constructor and then fills its
 * @Inject fields through the generated member injector, using the caller's scope unchanged.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class TerminalFragment$$Factory implements Factory<TerminalFragment> {
  /**
   * The injector is created once per factory and reused for every instance this factory creates.
   */
  private MemberInjector<TerminalFragment> memberInjector = new TerminalFragment$$MemberInjector();

  @Override public final TerminalFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    TerminalFragment terminalFragment = new TerminalFragment();
    memberInjector.inject(terminalFragment, targetScope);
    return terminalFragment;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * Both flags are false, so Toothpick applies no scope or singleton binding.
   */
  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
