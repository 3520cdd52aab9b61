/*
 * Defines the credentials struct used by the encoder in AuthenticationSendingBufferManager: two
 * string fields keyed by USERNAME and PASSWORD.
 */
package com.symelia.security.authentication;

import org.terracotta.runnel.Struct;
import org.terracotta.runnel.StructBuilder;

public class AuthenticationStructs {
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  public static final Struct CREDENTIALS = StructBuilder.newStructBuilder()
      .string(USERNAME, 10)
      .string(PASSWORD, 20)
      .build();
}
