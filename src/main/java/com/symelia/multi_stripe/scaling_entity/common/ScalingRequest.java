/*
 * Immutable entity message whose only content is the ScalingType, which ScalingCodec writes as its
 * single field.
 */
package com.symelia.multi_stripe.scaling_entity.common;

import org.terracotta.entity.EntityMessage;

public class ScalingRequest implements EntityMessage {

  private final ScalingType scalingType;

  public ScalingRequest(ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public ScalingType getScalingType() {
    return scalingType;
  }
}
