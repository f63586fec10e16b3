package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

final class CusoECE2xwREv2Rc2hSJJ3 implements com.google.android.gms.tasks.nJEDExKg7UAoG7IbtRZ7 {
  @Override
  public final Object j5nVGCDC8guQ(com.google.android.gms.tasks.NKgfnWLfMnYuTUCPPPMm1o2z2kmN task)
      throws ApiException {
    // Casts and unboxes the result, so a null result throws. False is reported as status 13.
    if (!((Boolean) task.S6POUv9Aza()).booleanValue()) {
      throw new ApiException(new Status(13, "listener already unregistered"));
    }

    return null;
  }
}
