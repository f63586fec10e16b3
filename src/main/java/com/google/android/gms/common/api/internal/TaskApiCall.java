package com.google.android.gms.common.api.internal;

/**
 * API wrapper for methods that complete a task source.
 *
 * @param <A> client connection type
 * @param <ResultT> result type
 */
public abstract class TaskApiCall<
    A extends com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG,
    ResultT> {
  /**
   * Stored as the same array that was passed in and returned by reference, so a change made by any
   * holder is seen by every caller.
   */
  private final com.google.android.gms.common.rxriXnPlE9CMUMyPgUN9vMlPR[] j5nVGCDC8guQ;
  private final boolean XUwDpA9uRUzwMo6krO3P;

  /**
   * Package-private, so instances come from subclasses in this package, such as the one build()
   * creates.
   */
  TaskApiCall(com.google.android.gms.common.rxriXnPlE9CMUMyPgUN9vMlPR[] features,
      boolean autoResolveMissingFeatures) {
    this.j5nVGCDC8guQ = features;
    this.XUwDpA9uRUzwMo6krO3P = autoResolveMissingFeatures;
  }

  /**
   * @return A new {@link Builder} to facilitate building a {@link TaskApiCall}.
   */
  public static <A extends com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG, ResultT>
      Builder<A, ResultT> j5nVGCDC8guQ() {
    return new Builder<A, ResultT>();
  }

  public boolean FeG3vyhTdYbW3r7ORi() {
    return XUwDpA9uRUzwMo6krO3P;
  }

  /**
   * Returns the currently set required features.
   */
  public final com.google.android.gms.common.rxriXnPlE9CMUMyPgUN9vMlPR[] MEiwecQMk7a4tG0gV0s0uUa() {
    return j5nVGCDC8guQ;
  }

  /**
   * Implement this method by delegating the actual method to perform to a client API object.
   */
  protected abstract void doExecute(A client,
      com.google.android.gms.tasks.COvcBaAJAxhcLkMM<ResultT> taskSource);

  /**
   * Helper for building a {@link TaskApiCall}.
   *
   * @param <A> API client type.
   * @param <ResultT> API result type.
   */
  public static class Builder<
      A extends com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG,
      ResultT> {
    /**
     * The call to run when the built {@link TaskApiCall} executes; required by {@link #build()}.
     */
    BYo9VT93dwuUoglnDoCd0OWJaro<A, com.google.android.gms.tasks.COvcBaAJAxhcLkMM<ResultT>> j5nVGCDC8guQ;
    private com.google.android.gms.common.rxriXnPlE9CMUMyPgUN9vMlPR[] FeG3vyhTdYbW3r7ORi;
    /**
     * Defaults to true, and build() passes the current value through unchanged.
     */
    private boolean XUwDpA9uRUzwMo6krO3P = true;

    /**
     * Private, so builders can only be obtained through the static factory method.
     */
    private Builder() {}

    /**
     * Provide the method to call when this {@link TaskApiCall} is executed.
     */
    public Builder<A, ResultT> XUwDpA9uRUzwMo6krO3P(
        BYo9VT93dwuUoglnDoCd0OWJaro<A, com.google.android.gms.tasks.COvcBaAJAxhcLkMM<ResultT>> executor) {
      this.j5nVGCDC8guQ = executor;
      return this;
    }

    /**
     * Helper method to build a {@link TaskApiCall}
     */
    public TaskApiCall<A, ResultT> build() {
      // Fails the build when no executor has been set; the string is the message used on failure.
      com.google.android.gms.common.internal.B9tQNiBUXdqk51ESldsLiPyCzCNY.XUwDpA9uRUzwMo6krO3P(
          j5nVGCDC8guQ != null, "execute parameter required");
      // Passes the builder itself so the built call can reach the executor; features and the flag
      // are passed as their current values.
      return new TiVPqSTFGaUETz3cLA(this, FeG3vyhTdYbW3r7ORi, XUwDpA9uRUzwMo6krO3P);
    }
  }
}
