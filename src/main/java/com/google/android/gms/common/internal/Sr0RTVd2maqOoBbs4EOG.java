package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

/**
 * Utility methods for converting Status codes to Exceptions.
 */
public class Sr0RTVd2maqOoBbs4EOG {
  /**
   * Converts a Status to an appropriate {@link ApiException} or {@link
   * ResolvableApiException} based on whether the {@link Status} can be resolved.
   */
  public static ApiException j5nVGCDC8guQ(Status status) {
    // The status alone decides the type, so callers can test for the resolvable subclass to offer
    // a resolution.
    if (status.weqfHVZPsD()) {
      return new ResolvableApiException(status);
    } else {
      return new ApiException(status);
    }
  }
}
