/*
 * Wraps each buffer manager made by the underlying factory in an
 * AuthenticationSendingBufferManager, so each new channel first sends the username and password
 * held by the security manager. The client flag is passed through to the underlying factory and
 * does not change the wrapping.
 */
package com.symelia.security.authentication;

import com.tc.net.core.BufferManager;
import com.tc.net.core.BufferManagerFactory;
import com.symelia.security.TerracottaSecurityManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class ClientAuthenticationBufferManagerFactory implements BufferManagerFactory {
  private final TerracottaSecurityManager terracottaSecurityManager;
  private final BufferManagerFactory underlyingFactory;

  public ClientAuthenticationBufferManagerFactory(TerracottaSecurityManager terracottaSecurityManager, BufferManagerFactory underlyingFactory) {
    this.terracottaSecurityManager = terracottaSecurityManager;
    this.underlyingFactory = underlyingFactory;
  }

  @Override
  public BufferManager createBufferManager(SocketChannel channel, boolean client) throws IOException {
    BufferManager underlyingBufferManager = underlyingFactory.createBufferManager(channel, client);
    // Credentials are read for each channel from the shared manager, which stores them once when
    // it is built.
    String username = terracottaSecurityManager.getUsername();
    String password = terracottaSecurityManager.getPassword();
    return new AuthenticationSendingBufferManager(underlyingBufferManager, username, password);
  }
}
