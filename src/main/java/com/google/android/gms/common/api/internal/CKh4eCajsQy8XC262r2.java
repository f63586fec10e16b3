package com.google.android.gms.common.api.internal;

final class CKh4eCajsQy8XC262r2
    implements Xayutvte0Peylj2nH0jFdi.nJEDExKg7UAoG7IbtRZ7 {

  private final QoYq58gUl36 j5nVGCDC8guQ;

  CKh4eCajsQy8XC262r2(QoYq58gUl36 owner) {
    this.j5nVGCDC8guQ = owner;
  }

  /**
   * Posts the new state to the owner's handler as message 1.
   */
  @Override
  public final void j5nVGCDC8guQ(boolean state) {
    // Sends a message instead of acting inline, so the state is handled on the handler's thread;
    // the boolean is boxed as the message object.
    j5nVGCDC8guQ.mEsZxySIzrIA3c8aL2XQLLm.sendMessage(
        j5nVGCDC8guQ.mEsZxySIzrIA3c8aL2XQLLm.obtainMessage(1, state));
  }
}
