/*
 * Converts scaling requests and responses to and from byte arrays with runnel structs: a request
 * carries its ScalingType as a mapped enum field, and a response carries a boolean result and a
 * scale-state string. Each message's encoder and decoder share one static Struct, so both ends
 * must agree on its field names and indices.
 */
package com.symelia.multi_stripe.scaling_entity.common;

import java.nio.ByteBuffer;

import org.terracotta.entity.MessageCodec;
import org.terracotta.entity.MessageCodecException;
import org.terracotta.runnel.EnumMapping;
import org.terracotta.runnel.EnumMappingBuilder;
import org.terracotta.runnel.Struct;
import org.terracotta.runnel.StructBuilder;
import org.terracotta.runnel.decoding.StructDecoder;
import org.terracotta.runnel.encoding.StructEncoder;

public class ScalingCodec implements MessageCodec<ScalingRequest, ScalingResponse> {

  /**
   * Wire codes for the ScalingType constants. Peers decode by these numbers, so changing one
   * breaks messages from encoders that still use the old value.
   */
  private static final EnumMapping<?> SCALING_TYPE = EnumMappingBuilder.newEnumMappingBuilder(ScalingType.class)
      .mapping(ScalingType.SCALE_IN, 10)
      .mapping(ScalingType.SCALE_OUT, 20)
      .mapping(ScalingType.SCALE_STATE, 30)
      .build();

  private static final Struct REQUEST_STRUCT = StructBuilder.newStructBuilder()
      .enm("scalingType", 10, SCALING_TYPE)
      .build();

  /**
   * Indices 10 and 20 identify the fields on the wire, independently of the Java field names in
   * ScalingResponse.
   */
  private static final Struct RESPONSE_STRUCT = StructBuilder.newStructBuilder()
      .bool("response", 10)
      .string("scaleState", 20)
      .build();

  @Override
  public byte[] encodeMessage(ScalingRequest message) throws MessageCodecException {
    StructEncoder<Void> encoder = REQUEST_STRUCT.encoder()
      .enm("scalingType", message.getScalingType());
    ByteBuffer buffer = encoder.encode();
    // flip sets the limit to the write position and rewinds to zero, so the copy below takes
    // exactly the encoded bytes.
    buffer.flip();
    byte[] buf = new byte[buffer.remaining()];
    buffer.get(buf);
    return buf;
  }

  @Override
  public ScalingRequest decodeMessage(byte[] payload) throws MessageCodecException {
    StructDecoder<?> decoder = REQUEST_STRUCT.decoder(ByteBuffer.wrap(payload));
    ScalingType scalingType = decoder.<ScalingType>enm("scalingType").get();
    return new ScalingRequest(scalingType);
  }

  @Override
  public byte[] encodeResponse(ScalingResponse response) throws MessageCodecException {
    StructEncoder<?> encoder = RESPONSE_STRUCT.encoder();
    encoder.bool("response", response.getResponse());
    encoder.string("scaleState", response.getScaleState());
    ByteBuffer buffer = encoder.encode();
    buffer.flip();
    byte[] raw = new byte[buffer.remaining()];
    buffer.get(raw);
    return raw;
  }

  @Override
  public ScalingResponse decodeResponse(byte[] payload) throws MessageCodecException {
    StructDecoder<?> decoder = RESPONSE_STRUCT.decoder(ByteBuffer.wrap(payload));
    // The ScalingResponse constructor unboxes this Boolean, so a null here would throw
    // NullPointerException.
    Boolean response = decoder.bool("response");
    String scaleState = decoder.string("scaleState");
    return new ScalingResponse(response, scaleState);
  }
}
