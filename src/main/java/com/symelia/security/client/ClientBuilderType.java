package com.symelia.security.client;

/**
 * The kind of client builder asked for under the "client.builder.type" connection property.
 */
public enum ClientBuilderType {
  TERRACOTTA,
  DIAGNOSTIC
}
