package com.google.android.gms.common.api.internal;

/**
 * Call that looks up the registration stored under a listener key.
 */
public final class LMHV4UrI72b0R9Nkuc
    extends XnFzk31ZHV1ThyqGZ8B6tERsKzqo<Boolean> {

  private final f3G6oWhGsEME0Z20SDk1Zy.nJEDExKg7UAoG7IbtRZ7<?> FeG3vyhTdYbW3r7ORi;

  /**
   * @param apiKey the key of the registration to look up
   */
  public LMHV4UrI72b0R9Nkuc(f3G6oWhGsEME0Z20SDk1Zy.nJEDExKg7UAoG7IbtRZ7<?> apiKey,
                            com.google.android.gms.tasks.COvcBaAJAxhcLkMM<Boolean> taskSource) {
    super(4, taskSource);
    this.FeG3vyhTdYbW3r7ORi = apiKey;
  }

  @Override
  public final void MEiwecQMk7a4tG0gV0s0uUa(NJDPz1eLsT0S holderWrapper, boolean flag) {
  }

  @Override
  public final com.google.android.gms.common.rxriXnPlE9CMUMyPgUN9vMlPR[] bz6oqjD51TY(
      QoYq58gUl36.nJEDExKg7UAoG7IbtRZ7<?> wrapper) {
    E4eys2V2jwFzv
        registration = wrapper.vrV6UFr5Q7W51hTUO().get(FeG3vyhTdYbW3r7ORi);
    // Returns null, not an empty array, when nothing is registered under the key.
    if (registration == null) {
      return null;
    }

    return registration.j5nVGCDC8guQ.FeG3vyhTdYbW3r7ORi();
  }

  @Override
  public final boolean lFEsbyQebIF1v2jXzwgmYwde(QoYq58gUl36.nJEDExKg7UAoG7IbtRZ7<?> wrapper) {
    E4eys2V2jwFzv registration =
        wrapper.vrV6UFr5Q7W51hTUO().get(FeG3vyhTdYbW3r7ORi);
    // False when the key has no registration.
    return registration != null && registration.j5nVGCDC8guQ.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN();
  }

  @Override
  public final void yoamA0L7AUmYX6FyK6OVltMQh9B(QoYq58gUl36.nJEDExKg7UAoG7IbtRZ7<?> wrapper) {
    E4eys2V2jwFzv registration =
        wrapper.vrV6UFr5Q7W51hTUO().remove(FeG3vyhTdYbW3r7ORi);
    // FALSE is set here only when there is no registration. Otherwise the result is left to the
    // unregister path.
    if (registration != null) {
      registration.XUwDpA9uRUzwMo6krO3P.XUwDpA9uRUzwMo6krO3P(wrapper.vj4rTk0Dcb6ugs5mENT01kY3aX(), XUwDpA9uRUzwMo6krO3P);
      registration.j5nVGCDC8guQ.j5nVGCDC8guQ();
    } else {
      // No registration associated with this key
      XUwDpA9uRUzwMo6krO3P.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN(Boolean.FALSE);
    }
  }
}
