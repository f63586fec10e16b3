package com.google.android.gms.common.internal;

import android.content.Intent;

import com.google.android.gms.common.api.internal.Nn7Hh6XymZ9kX;

final class UBdBNspWlco extends kiZ1PKU1eXTzNja2FE {

  private final Intent aL8irwybwzixVYxDddJy;
  private final Nn7Hh6XymZ9kX bz6oqjD51TY;
  private final int lFEsbyQebIF1v2jXzwgmYwde;

  UBdBNspWlco(Intent intent, Nn7Hh6XymZ9kX activityHost, int requestCode) {
    this.aL8irwybwzixVYxDddJy = intent;
    this.bz6oqjD51TY = activityHost;
    this.lFEsbyQebIF1v2jXzwgmYwde = requestCode;
  }

  @Override
  public final void FeG3vyhTdYbW3r7ORi() {
    // A null intent makes this a no-op, so nothing is started and no result arrives for the
    // request code.
    if (this.aL8irwybwzixVYxDddJy != null) {
      bz6oqjD51TY.startActivityForResult(aL8irwybwzixVYxDddJy, lFEsbyQebIF1v2jXzwgmYwde);
    }
  }
}
