package com.google.android.gms.common.api.internal;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;

public class COvcBaAJAxhcLkMM {

  private final Object j5nVGCDC8guQ;

  /**
   * Wraps a supplied Activity.
   *
   * @param baseActivity The Activity to wrap.
   */
  public COvcBaAJAxhcLkMM(Activity baseActivity) {
    // The null check runs before the assignment, so the wrapped object is never null.
    com.google.android.gms.common.internal.B9tQNiBUXdqk51ESldsLiPyCzCNY.LfvqGNWRyA27yXivn2U2pgSFe4xio(
        baseActivity, "Activity must not be null");
    this.j5nVGCDC8guQ = baseActivity;
  }

  public boolean FeG3vyhTdYbW3r7ORi() {
    return j5nVGCDC8guQ instanceof FragmentActivity;
  }

  public final boolean MEiwecQMk7a4tG0gV0s0uUa() {
    return j5nVGCDC8guQ instanceof Activity;
  }

  /**
   * This cast throws ClassCastException unless FeG3vyhTdYbW3r7ORi() returns true.
   */
  public FragmentActivity XUwDpA9uRUzwMo6krO3P() {
    return (FragmentActivity) j5nVGCDC8guQ;
  }

  public Activity j5nVGCDC8guQ() {
    return (Activity) j5nVGCDC8guQ;
  }
}
