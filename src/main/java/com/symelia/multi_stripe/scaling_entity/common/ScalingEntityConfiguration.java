/*
 * Immutable, serializable creation settings for the scaling entity: a destination node, a lock
 * token and a transaction id.
 */
package com.symelia.multi_stripe.scaling_entity.common;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.terracotta.inet.HostPort;

public class ScalingEntityConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Kept as an InetSocketAddress rather than a HostPort, so the serialized form uses only classes
   * that ScalingEntityConfigCodec accepts. getDestinationNode builds a new HostPort from it on
   * each call.
   */
  private final InetSocketAddress  destinationNode;
  private final String lockToken;
  private final UUID transactionId;

  public ScalingEntityConfiguration(HostPort destinationNode, String lockToken, UUID transactionId) {
    this.destinationNode = destinationNode.createInetSocketAddress();
    this.lockToken = lockToken;
    this.transactionId = transactionId;
  }

  public HostPort getDestinationNode() {
    return HostPort.create(destinationNode);
  }

  public String getLockToken() {
    return lockToken;
  }

  public UUID getTransactionId() {
    return transactionId;
  }
}
