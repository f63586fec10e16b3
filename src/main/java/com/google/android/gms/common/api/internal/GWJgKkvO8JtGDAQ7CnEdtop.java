package com.google.android.gms.common.api.internal;

/**
 * Container for a call, an index and the API it belongs to.
 */
public final class GWJgKkvO8JtGDAQ7CnEdtop {
  public final UBdBNspWlco j5nVGCDC8guQ;
  public final int XUwDpA9uRUzwMo6krO3P;
  public final com.google.android.gms.common.api.Xayutvte0Peylj2nH0jFdi<?> FeG3vyhTdYbW3r7ORi;

  /**
   * All three values are stored as given, without checks; the index is not range-checked.
   */
  public GWJgKkvO8JtGDAQ7CnEdtop(
      UBdBNspWlco holder, int index, com.google.android.gms.common.api.Xayutvte0Peylj2nH0jFdi<?> api) {
    this.j5nVGCDC8guQ = holder;
    this.XUwDpA9uRUzwMo6krO3P = index;
    this.FeG3vyhTdYbW3r7ORi = api;
  }
}
