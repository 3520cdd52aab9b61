/*
 * Extends StandardClientBuilder to keep the buffer manager factory passed to its constructor and
 * to return that same instance from getBufferManagerFactory.
 */
package com.symelia.security.client;

import com.tc.net.core.BufferManagerFactory;
import com.tc.object.StandardClientBuilder;

import java.util.Properties;

/**
 * Variant of {@link com.tc.object.StandardClientBuilder}.
 */
public class EnterpriseStandardClientBuilder extends StandardClientBuilder {
  private final BufferManagerFactory bufferManagerFactory;

  /**
   * The factory goes both to the superclass constructor and into this class's own field.
   */
  public EnterpriseStandardClientBuilder(Properties connectionProperties, BufferManagerFactory bufferManagerFactory) {
    super(connectionProperties, bufferManagerFactory);
    this.bufferManagerFactory = bufferManagerFactory;
  }

  @Override
  protected BufferManagerFactory getBufferManagerFactory() {
    return this.bufferManagerFactory;
  }
}
