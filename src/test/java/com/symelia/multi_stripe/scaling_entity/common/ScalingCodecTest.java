/*
 * Checks that ScalingCodec encodes and decodes requests and responses without change. Also checks
 * that ScalingEntityConfigCodec round-trips a configuration but refuses serialized bytes of a
 * class it does not accept.
 */
package com.symelia.multi_stripe.scaling_entity.common;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.terracotta.inet.HostPort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ScalingCodecTest {

  private final ScalingCodec codec = new ScalingCodec();

  @Test
  public void requestAndResponseRoundTrip() throws Exception {
    // Every ScalingType is round-tripped, so a type added to the enum is covered without changing
    // the test.
    for (ScalingType type : ScalingType.values()) {
      assertEquals(type, codec.decodeMessage(codec.encodeMessage(new ScalingRequest(type))).getScalingType());
    }
    ScalingResponse response = codec.decodeResponse(codec.encodeResponse(new ScalingResponse(true, "SCALING_OUT")));
    assertTrue(response.getResponse());
    assertEquals("SCALING_OUT", response.getScaleState());
    // A false flag with an empty scale state must survive the round trip too, not only the true
    // case.
    assertFalse(codec.decodeResponse(codec.encodeResponse(new ScalingResponse(false, ""))).getResponse());
  }

  @Test
  public void configurationRoundTripAndRefusal() throws Exception {
    ScalingEntityConfigCodec configCodec = new ScalingEntityConfigCodec();
    UUID transactionId = UUID.randomUUID();
    ScalingEntityConfiguration decoded = configCodec.decode(configCodec.encode(
        new ScalingEntityConfiguration(HostPort.create("localhost", 9410), "lock-1", transactionId)));
    assertEquals(HostPort.create("localhost", 9410), decoded.getDestinationNode());
    assertEquals("lock-1", decoded.getLockToken());
    assertEquals(transactionId, decoded.getTransactionId());

    // Writes a plain ArrayList with Java serialization, giving the decoder well-formed bytes of a
    // class it must refuse.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new ArrayList<>());
    }
    try {
      configCodec.decode(bytes.toByteArray());
      fail("a class off the list was decoded");
    } catch (RuntimeException e) {
      // The refusal must arrive as a RuntimeException whose cause is InvalidClassException, which
      // is what Java serialization filtering raises for a rejected class.
      assertTrue(e.getCause() instanceof InvalidClassException);
    }
  }
}
