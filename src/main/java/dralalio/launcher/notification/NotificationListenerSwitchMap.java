/*
 * Holds a lookup table that turns a NotificationChange constant into a small case number through
 * its ordinal: POSTED gives 1, REMOVED gives 2, and any other constant gives 0.
 */
package dralalio.launcher.notification;

/**
 * Switch map from enum constants to case indices.
 */
public final class NotificationListenerSwitchMap {
  public static final int[] $SwitchMap$dralalio$launcher$notification$NotificationListener$EventType = new int[NotificationListener.NotificationChange.values().length];

  static {
    $SwitchMap$dralalio$launcher$notification$NotificationListener$EventType[NotificationListener.NotificationChange.POSTED.ordinal()] = 1;
    $SwitchMap$dralalio$launcher$notification$NotificationListener$EventType[NotificationListener.NotificationChange.REMOVED.ordinal()] = 2;
  }
}
