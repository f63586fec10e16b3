/*
 * Declares one callback that builds remote actions from a split name and class name.
 */
package app.purchase;

import androidx.core.app.RemoteActionCompat;

import java.util.List;

interface RemoteActionProvider {
  List<RemoteActionCompat> createRemoteActions(String splitName, CharSequence className);
}
