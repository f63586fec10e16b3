package com.google.android.gms.common.api.internal;

/**
 * Holds a register call, the matching unregister call and a runnable.
 */
public final class E4eys2V2jwFzv {
  public final nEYaAd9NVvBmKRjC<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG, ?> j5nVGCDC8guQ;
  public final kiZ1PKU1eXTzNja2FE<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG, ?> XUwDpA9uRUzwMo6krO3P;
  public final Runnable FeG3vyhTdYbW3r7ORi;

  /**
   * @param registerHolder   the register call
   * @param unregisterHolder the unregister call
   */
  public E4eys2V2jwFzv(
      nEYaAd9NVvBmKRjC<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG, ?> registerHolder,
      kiZ1PKU1eXTzNja2FE<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.Sr0RTVd2maqOoBbs4EOG, ?> unregisterHolder,
      Runnable unregisterRunnable) {

    // Stored without null checks, so any field may be null. The unregister call and the runnable
    // are kept beside the register call so that one lookup by key yields both.
    this.j5nVGCDC8guQ = registerHolder;
    this.XUwDpA9uRUzwMo6krO3P = unregisterHolder;
    this.FeG3vyhTdYbW3r7ORi = unregisterRunnable;
  }
}
