package com.google.android.gms.common.api.internal;

/**
 * Register call that runs the call held by the given builder.
 */
final class LqhVdYKZdzEJIfmfz6WTk extends nEYaAd9NVvBmKRjC {

  private final B9tQNiBUXdqk51ESldsLiPyCzCNY.nJEDExKg7UAoG7IbtRZ7 MEiwecQMk7a4tG0gV0s0uUa;

  /**
   * @param api The api to use when performing the register call.
   * @param features The features required by the caller.
   */
  LqhVdYKZdzEJIfmfz6WTk(B9tQNiBUXdqk51ESldsLiPyCzCNY.nJEDExKg7UAoG7IbtRZ7 notifier,
      f3G6oWhGsEME0Z20SDk1Zy api, com.google.android.gms.common.rxriXnPlE9CMUMyPgUN9vMlPR[] features,
      boolean autoResolve) {
    // Features and the auto-resolve flag go to the superclass unchanged.
    super(api, features, autoResolve);
    this.MEiwecQMk7a4tG0gV0s0uUa = notifier;
  }

  @Override
  protected final void MEiwecQMk7a4tG0gV0s0uUa(
      com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG client,
      com.google.android.gms.tasks.COvcBaAJAxhcLkMM taskSource) {
    // Passes the client and task source straight to the executor held by the notifier.
    MEiwecQMk7a4tG0gV0s0uUa.j5nVGCDC8guQ.j5nVGCDC8guQ(client, taskSource);
  }
}
