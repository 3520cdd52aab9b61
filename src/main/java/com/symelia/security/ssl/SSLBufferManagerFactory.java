/*
 * Builds the TLS buffer managers for new connections from one shared TLSv1.2 context. The
 * constructor creates the context from the security manager's key and trust managers, and reads
 * whether certificate authentication is on. Each call to createBufferManager makes a fresh engine
 * for the channel and runs its first handshake before returning.
 */
package com.symelia.security.ssl;

import com.tc.net.core.BufferManager;
import com.tc.net.core.BufferManagerFactory;
import com.symelia.security.TerracottaSecurityManager;
import com.symelia.security.exception.SecurityConfigurationException;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLBufferManagerFactory implements  BufferManagerFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(SSLBufferManagerFactory.class);

  private final SSLContext sslContext;
  private final boolean twoWaySsl;

  public SSLBufferManagerFactory(TerracottaSecurityManager terracottaSecurityManager) {
    // With certificate authentication enabled, server-side engines require a client certificate.
    twoWaySsl = terracottaSecurityManager.isCertificateAuthenticationEnabled();
    try {
      this.sslContext = SSLContext.getInstance("TLSv1.2");
    } catch (NoSuchAlgorithmException e) {
      // Failure to create or initialise the context is raised as a configuration error, so no
      // factory exists without a usable context.
      throw new SecurityConfigurationException("TLSv1.2 algorithm is not found and required by Terracotta in SSL/TLS mode", e);

    }
    Path securityRootDirectory =
        terracottaSecurityManager.getSecurityRootDirectory();
    TerracottaKeyManager[] terracottaKeyManagers = terracottaSecurityManager.getTerracottaKeyManagers();
    TerracottaTrustManager[] terracottaTrustManagers = terracottaSecurityManager.getTerracottaTrustManagers();
    try {
      // A null SecureRandom makes the context use its default randomness source.
      sslContext.init(terracottaKeyManagers, terracottaTrustManagers, null);
      LOGGER.info("SSLContext initialization completed using security root directory {}", securityRootDirectory);
    } catch (KeyManagementException ex) {
      String errMsg = String.format("Unable to create SSLContext using security root directory %s", securityRootDirectory);
      throw new SecurityConfigurationException(errMsg, ex);
    }
  }

  @Override
  public BufferManager createBufferManager(SocketChannel socketChannel, boolean client) throws IOException {
    SSLEngine sslEngine = SSLUtils.createSSLEngine(sslContext, socketChannel, client, twoWaySsl);
    SSLBufferManager bufferManager =  new SSLBufferManager(socketChannel, sslEngine);
    // The blocking handshake runs here, so the caller receives a manager whose first handshake has
    // already run.
    bufferManager.initialize();
    return bufferManager;
  }
}
