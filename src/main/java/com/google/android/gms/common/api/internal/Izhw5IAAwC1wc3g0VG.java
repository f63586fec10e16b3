package com.google.android.gms.common.api.internal;

import android.app.Activity;
import collection.ArraySet;

public class Izhw5IAAwC1wc3g0VG
    extends kxRnUK2WFA {

  /**
   * ArraySet drops duplicates, so adding the same key twice keeps one entry.
   */
  private final ArraySet<Sr0RTVd2maqOoBbs4EOG<?>> BOpVm7EgDCetrq =
      new ArraySet<Sr0RTVd2maqOoBbs4EOG<?>>();

  private final QoYq58gUl36 P9QThvYxvWE7bTwmdDY3bC;

  private Izhw5IAAwC1wc3g0VG(
      Nn7Hh6XymZ9kX lifecycleFragment, QoYq58gUl36 listener) {
    this(lifecycleFragment, listener,
        com.google.android.gms.common.OtvXc5iz6ploTUvD5VzYjlerntJm.S6POUv9Aza());
  }

  private Izhw5IAAwC1wc3g0VG(
      Nn7Hh6XymZ9kX lifecycleFragment, QoYq58gUl36 listener,
      com.google.android.gms.common.OtvXc5iz6ploTUvD5VzYjlerntJm availability) {
    super(lifecycleFragment, availability);
    this.P9QThvYxvWE7bTwmdDY3bC = listener;
    // Registers under the same tag that Arfi8QOpQauOM looks up, so later calls for this activity
    // reuse this helper.
    aL8irwybwzixVYxDddJy.FeG3vyhTdYbW3r7ORi("ConnectionlessLifecycleHelper", this);
  }

  /**
   * Forwards a failure to the manager.
   */
  @Override
  protected final void S6POUv9Aza(com.google.android.gms.common.Sr0RTVd2maqOoBbs4EOG connectionResult, int apiId) {
    P9QThvYxvWE7bTwmdDY3bC.BOpVm7EgDCetrq(connectionResult, apiId);
  }

  @Override
  protected final void mEsZxySIzrIA3c8aL2XQLLm() {
    P9QThvYxvWE7bTwmdDY3bC.vpDJCjECMpRl8WYVxyh();
  }

  public static void Arfi8QOpQauOM(
      Activity activity, QoYq58gUl36 listener, Sr0RTVd2maqOoBbs4EOG<?> apiKey) {
    Nn7Hh6XymZ9kX fragment = LifecycleCallback.FeG3vyhTdYbW3r7ORi(activity);
    Izhw5IAAwC1wc3g0VG helper =
        fragment.aL8irwybwzixVYxDddJy(
            "ConnectionlessLifecycleHelper",
            Izhw5IAAwC1wc3g0VG.class);

    // A new helper is created only when none is attached. A reused helper keeps the listener it
    // was first created with.
    if (helper == null) {
      helper = new Izhw5IAAwC1wc3g0VG(fragment, listener);
    }

    // This check runs after a helper has been created and registered, so a null key still leaves
    // that helper in place.
    com.google.android.gms.common.internal.B9tQNiBUXdqk51ESldsLiPyCzCNY.LfvqGNWRyA27yXivn2U2pgSFe4xio(
        apiKey, "ApiKey cannot be null");
    helper.BOpVm7EgDCetrq.add(apiKey);
    listener.bz6oqjD51TY(helper);
  }

  /**
   * Hands this helper to the manager while it still holds keys.
   */
  private final void TXcvqjzG7e6IceFqdSOHg5OJ3m() {
    // Once no keys are held, the helper is no longer handed to the manager.
    if (!BOpVm7EgDCetrq.isEmpty()) {
      P9QThvYxvWE7bTwmdDY3bC.bz6oqjD51TY(this);
    }
  }

  @Override
  public void BOpVm7EgDCetrq() {
    super.BOpVm7EgDCetrq();
    // Runs after the superclass step.
    P9QThvYxvWE7bTwmdDY3bC.P9QThvYxvWE7bTwmdDY3bC(this);
  }

  /**
   * Returns the set of keys held by this helper.
   */
  final ArraySet<Sr0RTVd2maqOoBbs4EOG<?>> BmASqjSAifwWWCHb2ZneJ() {
    return BOpVm7EgDCetrq;
  }

  @Override
  public void LfvqGNWRyA27yXivn2U2pgSFe4xio() {
    super.LfvqGNWRyA27yXivn2U2pgSFe4xio();
    // Runs after the superclass step, so the manager gets the helper again at this lifecycle
    // point.
    TXcvqjzG7e6IceFqdSOHg5OJ3m();
  }

  @Override
  public void lFEsbyQebIF1v2jXzwgmYwde() {
    super.lFEsbyQebIF1v2jXzwgmYwde();
    TXcvqjzG7e6IceFqdSOHg5OJ3m();
  }
}
