/*
 * Creates a LocationManagerImpl for toothpick using the platform LocationManager taken from the
 * given scope. It declares no scope or singleton annotation, so every createInstance call returns
 * a new instance.
 */
package com.fenvevo.merchant.location;

import toothpick.Scope;
import toothpick.Factory;

public final class LocationManagerImpl$$Factory implements Factory<LocationManagerImpl> {
  @Override public final LocationManagerImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    android.location.LocationManager locationManager = targetScope.getInstance(android.location.LocationManager.class);
    return new LocationManagerImpl(locationManager);
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
