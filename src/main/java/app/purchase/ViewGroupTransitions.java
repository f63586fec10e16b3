/*
 * Decides whether a ViewGroup acts as one unit during transitions, on every platform version.
 */
package app.purchase;

import android.os.Build;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public final class ViewGroupTransitions {
  public static boolean isTransitionGroup(ViewGroup group) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return group.isTransitionGroup();
    } else {
      // Before Lollipop, a group counts if its tag is true, it has a background, or it has a
      // transition name.
      Boolean transitionGroup = (Boolean) group.getTag(androidx.core.R.id.tag_transition_group);
      return ((transitionGroup != null && transitionGroup) || group.getBackground() != null) || ViewCompat.getTransitionName(group) != null;
    }
  }
}
