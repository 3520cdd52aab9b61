package com.symelia.multi_stripe.scaling_entity.common;

/**
 * Wire codes are fixed in ScalingCodec's enum mapping, so a new constant needs a mapping there.
 */
public enum ScalingType {

  /** Scaling in of a stripe **/

  SCALE_IN,

  /** Scaling out of a stripe **/

  SCALE_OUT,

  /** Scaling state request **/

  SCALE_STATE
}
