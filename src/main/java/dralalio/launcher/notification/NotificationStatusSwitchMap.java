/*
 * Builds two tables, each indexed by a Channel ordinal, that map the three notification hint
 * channels to case numbers 1 to 3 and every other Channel to 0.
 */
package dralalio.launcher.notification;

import app.purchase.Channel;

/**
 * Switch maps from enum constants to case indices.
 */
public final class NotificationStatusSwitchMap {
  public static final int[] $SwitchMap$common$HintType = new int[Channel.values().length];
  public static final int[] $SwitchMap$common$HintType$;

  static {
    Channel noPermission = Channel.NOTIFICATION_NO_PERMISSION;
    $SwitchMap$common$HintType[noPermission.ordinal()] = 1;
    Channel enableDots = Channel.NOTIFICATION_ENABLE_DOTS;
    $SwitchMap$common$HintType[enableDots.ordinal()] = 2;
    Channel listenerBroken = Channel.NOTIFICATION_LISTENER_BROKEN;
    $SwitchMap$common$HintType[listenerBroken.ordinal()] = 3;
    // Assigned only here, as a blank final; it reuses the cached constants and gives them the same
    // numbers as the first table.
    $SwitchMap$common$HintType$ = new int[Channel.values().length];
    $SwitchMap$common$HintType$[noPermission.ordinal()] = 1;
    $SwitchMap$common$HintType$[enableDots.ordinal()] = 2;
    $SwitchMap$common$HintType$[listenerBroken.ordinal()] = 3;
  }
}
