/*
 * Extends DiagnosticClientBuilder to keep its own reference to the buffer manager factory given at
 * construction and to return it from the overridden getBufferManagerFactory.
 */
package com.symelia.security.client;

import com.tc.net.core.BufferManagerFactory;
import com.terracotta.diagnostic.DiagnosticClientBuilder;

import java.util.Properties;

/**
 * Variant of {@link com.terracotta.diagnostic.DiagnosticClientBuilder}.
 */
public class EnterpriseDiagnosticClientBuilder extends DiagnosticClientBuilder {
  /**
   * Kept here as well as passed to super, so the override returns exactly the constructor
   * argument.
   */
  private final BufferManagerFactory bufferManagerFactory;

  public EnterpriseDiagnosticClientBuilder(Properties connectionProperties, BufferManagerFactory bufferManagerFactory) {
    super(connectionProperties, bufferManagerFactory);
    this.bufferManagerFactory = bufferManagerFactory;
  }

  @Override
  protected BufferManagerFactory getBufferManagerFactory() {
    return this.bufferManagerFactory;
  }
}
