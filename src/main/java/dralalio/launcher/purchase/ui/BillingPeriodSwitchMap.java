/*
 * Maps BillingPeriod ordinals to case numbers: MONTHLY gives 1, YEARLY gives 2, and any other
 * period stays 0.
 */
package dralalio.launcher.purchase.ui;

import app.purchase.BillingPeriod;

/**
 * Switch map from enum constants to case indices.
 */
public final class BillingPeriodSwitchMap {
  public static final int[] $SwitchMap$common$BillingPeriod = new int[BillingPeriod.values().length];

  static {
    $SwitchMap$common$BillingPeriod[BillingPeriod.MONTHLY.ordinal()] = 1;
    $SwitchMap$common$BillingPeriod[BillingPeriod.YEARLY.ordinal()] = 2;
  }
}
