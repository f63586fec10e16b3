package dralalio.launcher.notification;

import common.HintType;

/**
 * Switch maps from enum constants to case indices.
 */
public final class NotificationStatusSwitchMap {
  /**
   * Each array serves a separate switch; the same case number can mean different branches in each.
   */
  public static final int[] $SwitchMap$common$HintType = new int[HintType.values().length];
  public static final int[] $SwitchMap$common$HintType$;

  static {
    HintType noPermission = HintType.NOTIFICATION_NO_PERMISSION;
    $SwitchMap$common$HintType[noPermission.ordinal()] = 1;
    HintType enableDots = HintType.NOTIFICATION_ENABLE_DOTS;
    $SwitchMap$common$HintType[enableDots.ordinal()] = 2;
    HintType listenerBroken = HintType.NOTIFICATION_LISTENER_BROKEN;
    $SwitchMap$common$HintType[listenerBroken.ordinal()] = 3;
    // Second map for another switch, with the same case order as the first.
    $SwitchMap$common$HintType$ = new int[HintType.values().length];
    $SwitchMap$common$HintType$[noPermission.ordinal()] = 1;
    $SwitchMap$common$HintType$[enableDots.ordinal()] = 2;
    $SwitchMap$common$HintType$[listenerBroken.ordinal()] = 3;
  }
}
