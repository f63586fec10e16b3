package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Client whose methods are stubs that throw {@link NoSuchMethodError}.
 */
public final class PRPSXCFg3weyq66Uy0rCeOS<T extends IInterface>
    extends NKgfnWLfMnYuTUCPPPMm1o2z2kmN<T> {

  /**
   * Each override throws, so any call that reaches this client fails loudly instead of acting on a
   * null context or looper.
   */
  public static com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7.COvcBaAJAxhcLkMM
      KOeVl0hcVuQPZ149k1wGUgX6B9LpU() {
    throw new NoSuchMethodError();
  }

  @Override
  protected final T TXcvqjzG7e6IceFqdSOHg5OJ3m(IBinder service) {
    throw new NoSuchMethodError();
  }

  @Override
  protected final String j6Vn3Y0yEWBKcVR2MEM() {
    throw new NoSuchMethodError();
  }

  @Override
  protected final String rPrevytEZqtx() {
    throw new NoSuchMethodError();
  }

  /**
   * Every constructor argument is null or zero, so this object only satisfies the type and must
   * never run base-class logic that uses them.
   */
  protected PRPSXCFg3weyq66Uy0rCeOS() {
    super((Context) null, (Looper) null, 0, (OtvXc5iz6ploTUvD5VzYjlerntJm) null,
        (com.google.android.gms.common.api.rxriXnPlE9CMUMyPgUN9vMlPR) null,
        (com.google.android.gms.common.api.OtvXc5iz6ploTUvD5VzYjlerntJm) null);
  }

  @Override
  protected final void sBkYsjivkJ2kSkh2YgNpOn8ArA(int api, T service) {
    throw new NoSuchMethodError();
  }
}
