/*
 * Builds two Channel ordinal tables for the two sesame hint channels, with every other Channel
 * reading 0.
 */
package dralalio.launcher.sesame;

import app.purchase.Channel;

/**
 * Switch maps from enum constants to case indices.
 */
public final class SesameSwitchMap {
  public static final int[] $SwitchMap$common$HintType = new int[Channel.values().length];
  public static final int[] $SwitchMap$common$HintType$;

  static {
    Channel permissionPrompt = Channel.SESAME_PERMISSION_PROMPT;
    $SwitchMap$common$HintType[permissionPrompt.ordinal()] = 1;
    Channel proPromotion = Channel.SESAME_PRO_PROMOTION;
    $SwitchMap$common$HintType[proPromotion.ordinal()] = 2;
    // The second table swaps the numbering: SESAME_PRO_PROMOTION becomes 1 and
    // SESAME_PERMISSION_PROMPT becomes 2, the reverse of the first.
    $SwitchMap$common$HintType$ = new int[Channel.values().length];
    $SwitchMap$common$HintType$[proPromotion.ordinal()] = 1;
    $SwitchMap$common$HintType$[permissionPrompt.ordinal()] = 2;
  }
}
