package com.google.android.gms.common.api.internal;

/**
 * Action taking two arguments.
 */
public interface BYo9VT93dwuUoglnDoCd0OWJaro<T, U> {
  /**
   * Returns nothing, so any result has to travel through the arguments.
   */
  void j5nVGCDC8guQ(T t, U u);
}
