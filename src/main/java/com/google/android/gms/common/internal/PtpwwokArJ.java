package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class PtpwwokArJ extends AbstractSafeParcelable {

  public static final Parcelable.Creator<PtpwwokArJ> CREATOR = new qKRnAz3scfKR3D1EaxIeEIL();

  private final int aL8irwybwzixVYxDddJy;
  private final Account bz6oqjD51TY;
  private final int lFEsbyQebIF1v2jXzwgmYwde;
  private final GoogleSignInAccount yoamA0L7AUmYX6FyK6OVltMQh9B;

  PtpwwokArJ(int version, Account account, int sessionId,
      GoogleSignInAccount signInAccount) {
    this.aL8irwybwzixVYxDddJy = version;
    this.bz6oqjD51TY = account;
    this.lFEsbyQebIF1v2jXzwgmYwde = sessionId;
    this.yoamA0L7AUmYX6FyK6OVltMQh9B = signInAccount;
  }

  /**
   * New objects are always written with version 2; the package-private constructor keeps other
   * versions as read from a parcel.
   */
  public PtpwwokArJ(Account account, int sessionId,
      GoogleSignInAccount signInAccount) {
    this(2, account, sessionId, signInAccount);
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    // Field ids 1 to 4 are the wire contract with the creator that reads them back; renumbering or
    // reordering them breaks reading of parcels already written. Both parcelables are written with
    // a false flag for null.
    int written = SafeParcelWriter.beginObjectHeader(out);
    SafeParcelWriter.writeInt(out, 1, this.aL8irwybwzixVYxDddJy);
    SafeParcelWriter.writeParcelable(out, 2, this.bz6oqjD51TY, flags, false);
    SafeParcelWriter.writeInt(out, 3, this.lFEsbyQebIF1v2jXzwgmYwde);
    SafeParcelWriter.writeParcelable(out, 4, this.yoamA0L7AUmYX6FyK6OVltMQh9B, flags, false);
    SafeParcelWriter.finishObjectHeader(out, written);
  }
}
