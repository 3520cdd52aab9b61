/*
 * Encodes a username and password into the CREDENTIALS struct and passes the bytes to
 * ExtraDataSendingBufferManager, which writes them length-prefixed ahead of the connection's first
 * byte.
 */
package com.symelia.security.authentication;

import com.tc.net.core.BufferManager;

import java.nio.ByteBuffer;

import org.terracotta.runnel.encoding.StructEncoder;

public class AuthenticationSendingBufferManager extends ExtraDataSendingBufferManager {

  public AuthenticationSendingBufferManager(BufferManager underlying, String username, String password) {
    super(underlying, buildAuthenticationData(username, password));
  }

  private static ByteBuffer buildAuthenticationData(String username, String password) {
    StructEncoder<Void> encoder = AuthenticationStructs.CREDENTIALS.encoder();
    encoder.string(AuthenticationStructs.USERNAME, username);
    encoder.string(AuthenticationStructs.PASSWORD, password);
    ByteBuffer authenticationData = encoder.encode();
    // Flipping makes the written bytes the readable range; the superclass takes its 4-byte length
    // prefix from remaining().
    authenticationData.flip();
    return authenticationData;
  }
}
