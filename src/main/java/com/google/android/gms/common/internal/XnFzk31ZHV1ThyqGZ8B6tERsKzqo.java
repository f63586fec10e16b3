package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * A ServiceConnection that forwards connection events to the registered connections.
 */
final class XnFzk31ZHV1ThyqGZ8B6tERsKzqo implements ServiceConnection, OI8RIx7MwPpeRUegZLzMHFeKkV {

  private int XUwDpA9uRUzwMo6krO3P;
  private IBinder MEiwecQMk7a4tG0gV0s0uUa;
  private ComponentName aL8irwybwzixVYxDddJy;
  private boolean FeG3vyhTdYbW3r7ORi;

  private final COvcBaAJAxhcLkMM.nJEDExKg7UAoG7IbtRZ7 yDOKa75gLMUDR6Mq7DbqmLWnN6hBN;
  private final Map<ServiceConnection, ServiceConnection> j5nVGCDC8guQ;
  private final Na4XEWbhrkuZ3KYG5 bz6oqjD51TY;

  public XnFzk31ZHV1ThyqGZ8B6tERsKzqo(Na4XEWbhrkuZ3KYG5 manager,
      COvcBaAJAxhcLkMM.nJEDExKg7UAoG7IbtRZ7 clientKey) {
    this.bz6oqjD51TY = manager;
    this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN = clientKey;
    this.j5nVGCDC8guQ = new HashMap<>();
    // State starts at 2 and moves to 3 while a bind is pending, to 1 once connected, and back to 2
    // on disconnect, unbind or failed bind.
    this.XUwDpA9uRUzwMo6krO3P = 2;
  }

  public final void FeG3vyhTdYbW3r7ORi(String s) {
    this.XUwDpA9uRUzwMo6krO3P = 3;
    this.FeG3vyhTdYbW3r7ORi = bz6oqjD51TY.bz6oqjD51TY.aL8irwybwzixVYxDddJy(
        bz6oqjD51TY.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN, s,
        this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN.j5nVGCDC8guQ(bz6oqjD51TY.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN),
        this, this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN());
    // A failed bind is undone at once so the manager holds no half-registered connection; the
    // exception is swallowed because unbinding what was never bound may throw it.
    if (!FeG3vyhTdYbW3r7ORi) {
      this.XUwDpA9uRUzwMo6krO3P = 2;
      try {
        bz6oqjD51TY.bz6oqjD51TY.FeG3vyhTdYbW3r7ORi(bz6oqjD51TY.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN, this);
      } catch (IllegalArgumentException ex) {}
    } else {
      // A successful bind arms a timeout message keyed by the client key; it is removed on
      // connect, disconnect or unbind, so it only fires if no callback arrives in time.
      Message msg = bz6oqjD51TY.aL8irwybwzixVYxDddJy.obtainMessage(1, this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN);
      bz6oqjD51TY.aL8irwybwzixVYxDddJy.sendMessageDelayed(msg, bz6oqjD51TY.yoamA0L7AUmYX6FyK6OVltMQh9B);
    }
  }

  public final ComponentName LfvqGNWRyA27yXivn2U2pgSFe4xio() {
    return this.aL8irwybwzixVYxDddJy;
  }

  public final boolean MEiwecQMk7a4tG0gV0s0uUa() {
    return this.FeG3vyhTdYbW3r7ORi;
  }

  /**
   * Removing does not unbind; callers check whether the map is empty before unbinding.
   */
  public final void XUwDpA9uRUzwMo6krO3P(ServiceConnection serviceConnection, String s) {
    this.j5nVGCDC8guQ.remove(serviceConnection);
  }

  public final int aL8irwybwzixVYxDddJy() {
    return this.XUwDpA9uRUzwMo6krO3P;
  }

  /**
   * The timeout is cancelled before unbinding so it cannot fire for a connection already torn
   * down.
   */
  public final void bz6oqjD51TY(String s) {
    bz6oqjD51TY.aL8irwybwzixVYxDddJy.removeMessages(1, this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN);
    bz6oqjD51TY.bz6oqjD51TY.FeG3vyhTdYbW3r7ORi(bz6oqjD51TY.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN, this);
    this.FeG3vyhTdYbW3r7ORi = false;
    this.XUwDpA9uRUzwMo6krO3P = 2;
  }

  public final void j5nVGCDC8guQ(ServiceConnection serviceConnection,
      ServiceConnection serviceConnection2, String s) {
    this.j5nVGCDC8guQ.put(serviceConnection, serviceConnection2);
  }

  public final boolean lFEsbyQebIF1v2jXzwgmYwde() {
    return this.j5nVGCDC8guQ.isEmpty();
  }

  @Override
  public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    // Callbacks hold the manager's lock so the registered connections and state stay consistent
    // with threads adding or removing connections.
    synchronized (bz6oqjD51TY.MEiwecQMk7a4tG0gV0s0uUa) {
      bz6oqjD51TY.aL8irwybwzixVYxDddJy.removeMessages(1, this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN);
      this.MEiwecQMk7a4tG0gV0s0uUa = iBinder;
      this.aL8irwybwzixVYxDddJy = componentName;
      for (ServiceConnection serviceConnection : this.j5nVGCDC8guQ.values()) {
        serviceConnection.onServiceConnected(componentName, iBinder);
      }
      // State becomes connected only after every registered connection has been told.
      this.XUwDpA9uRUzwMo6krO3P = 1;
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentName) {
    synchronized (bz6oqjD51TY.MEiwecQMk7a4tG0gV0s0uUa) {
      bz6oqjD51TY.aL8irwybwzixVYxDddJy.removeMessages(1, this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN);
      this.MEiwecQMk7a4tG0gV0s0uUa = null;
      this.aL8irwybwzixVYxDddJy = componentName;
      for (ServiceConnection serviceConnection : this.j5nVGCDC8guQ.values()) {
        serviceConnection.onServiceDisconnected(componentName);
      }
      this.XUwDpA9uRUzwMo6krO3P = 2;
    }
  }

  public final boolean yDOKa75gLMUDR6Mq7DbqmLWnN6hBN(ServiceConnection serviceConnection) {
    return this.j5nVGCDC8guQ.containsKey(serviceConnection);
  }

  public final IBinder yoamA0L7AUmYX6FyK6OVltMQh9B() {
    return this.MEiwecQMk7a4tG0gV0s0uUa;
  }
}
