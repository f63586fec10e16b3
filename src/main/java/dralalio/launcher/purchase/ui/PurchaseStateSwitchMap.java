/*
 * Builds three ordinal-indexed lookup tables for the purchase screens, two over
 * PurchaseController.PurchaseState and one over PurchaseProActivity.ProState. Each entry turns a
 * constant into a case number, and any constant left unset reads 0 because a new int array starts
 * zeroed. The two PurchaseState tables number the same constants differently, so each one serves
 * its own ordering of cases. All three tables are filled once, in the static block.
 */
package dralalio.launcher.purchase.ui;

import app.purchase.PurchaseController;

/**
 * Switch maps from enum constants to case indices.
 */
public final class PurchaseStateSwitchMap {
  /**
   * Covers only six states, so states such as WAITING_FOR_CONNECTION or BUYING read 0 in this
   * table.
   */
  public static final int[] $SwitchMap$common$PurchaseController$PurchaseState = new int[PurchaseController.PurchaseState.values().length];
  public static final int[] $SwitchMap$common$PurchaseController$PurchaseState$;
  public static final int[] $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$ProState;

  static {
    // The six constants are cached in locals so that the second table can reuse them.
    PurchaseController.PurchaseState showResubscribe = PurchaseController.PurchaseState.SHOW_RESUBSCRIBE;
    $SwitchMap$common$PurchaseController$PurchaseState[showResubscribe.ordinal()] = 1;
    PurchaseController.PurchaseState viewSubOnlyYearly = PurchaseController.PurchaseState.VIEW_SUB_ONLY_YEARLY;
    $SwitchMap$common$PurchaseController$PurchaseState[viewSubOnlyYearly.ordinal()] = 2;
    PurchaseController.PurchaseState viewSubMonthlyOrYearly = PurchaseController.PurchaseState.VIEW_SUB_MONTHLY_OR_YEARLY;
    $SwitchMap$common$PurchaseController$PurchaseState[viewSubMonthlyOrYearly.ordinal()] = 3;
    PurchaseController.PurchaseState viewBuySubAndIap = PurchaseController.PurchaseState.VIEW_BUY_SUB_AND_IAP;
    $SwitchMap$common$PurchaseController$PurchaseState[viewBuySubAndIap.ordinal()] = 4;
    PurchaseController.PurchaseState viewAllPlans = PurchaseController.PurchaseState.VIEW_ALL_PLANS;
    $SwitchMap$common$PurchaseController$PurchaseState[viewAllPlans.ordinal()] = 5;
    PurchaseController.PurchaseState showProUnlocked = PurchaseController.PurchaseState.SHOW_PRO_UNLOCKED;
    $SwitchMap$common$PurchaseController$PurchaseState[showProUnlocked.ordinal()] = 6;
    // Blank final, assigned once here; it reorders the shared six, so SHOW_RESUBSCRIBE is 1 in the
    // first table but 3 here, and VIEW_SUB_ONLY_YEARLY drops from 2 to 1.
    $SwitchMap$common$PurchaseController$PurchaseState$ = new int[PurchaseController.PurchaseState.values().length];
    $SwitchMap$common$PurchaseController$PurchaseState$[viewSubOnlyYearly.ordinal()] = 1;
    $SwitchMap$common$PurchaseController$PurchaseState$[viewSubMonthlyOrYearly.ordinal()] = 2;
    $SwitchMap$common$PurchaseController$PurchaseState$[showResubscribe.ordinal()] = 3;
    $SwitchMap$common$PurchaseController$PurchaseState$[viewBuySubAndIap.ordinal()] = 4;
    $SwitchMap$common$PurchaseController$PurchaseState$[viewAllPlans.ordinal()] = 5;
    $SwitchMap$common$PurchaseController$PurchaseState$[showProUnlocked.ordinal()] = 6;
    // Five more states take 7 to 11, so this table has eleven non-zero entries against six in the
    // first.
    $SwitchMap$common$PurchaseController$PurchaseState$[PurchaseController.PurchaseState.WAITING_FOR_CONNECTION.ordinal()] = 7;
    $SwitchMap$common$PurchaseController$PurchaseState$[PurchaseController.PurchaseState.VERIFICATION_RUNNING.ordinal()] = 8;
    $SwitchMap$common$PurchaseController$PurchaseState$[PurchaseController.PurchaseState.VERIFICATION_FAILED.ordinal()] = 9;
    $SwitchMap$common$PurchaseController$PurchaseState$[PurchaseController.PurchaseState.BILLING_CLIENT_NOT_READY.ordinal()] = 10;
    $SwitchMap$common$PurchaseController$PurchaseState$[PurchaseController.PurchaseState.BUYING.ordinal()] = 11;
    // Sized by ProState's own value count, so every ProState ordinal fits; NONE, LOCKED and
    // UNLOCKED take 1 to 3.
    $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$ProState = new int[PurchaseProActivity.ProState.values().length];
    $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$ProState[PurchaseProActivity.ProState.NONE.ordinal()] = 1;
    $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$ProState[PurchaseProActivity.ProState.LOCKED.ordinal()] = 2;
    $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$ProState[PurchaseProActivity.ProState.UNLOCKED.ordinal()] = 3;
  }
}
