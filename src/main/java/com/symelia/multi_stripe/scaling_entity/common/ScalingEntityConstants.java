/*
 * String constants naming the scaling entity's type and its instance.
 */
package com.symelia.multi_stripe.scaling_entity.common;

public interface ScalingEntityConstants {

  String ENTITY_TYPE = "com.symelia.multi_stripe.scaling_entity.client.ScalingEntity";

  String ENTITY_NAME = "scaling-entity";
}
