/*
 * Immutable entity response holding a boolean result and a scale-state string, the two fields that
 * ScalingCodec encodes under indices 10 and 20.
 */
package com.symelia.multi_stripe.scaling_entity.common;

import org.terracotta.entity.EntityResponse;

public class ScalingResponse implements EntityResponse {

  private final boolean response;
  private final String scaleState;

  public ScalingResponse(boolean response, String scaleState) {
    this.response = response;
    this.scaleState = scaleState;
  }

  public boolean getResponse() {
    return response;
  }

  public String getScaleState() {
    return scaleState;
  }
}
