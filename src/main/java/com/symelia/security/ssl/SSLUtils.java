/*
 * Creates and configures SSLEngines for socket channels. The engine is bound to the peer's host
 * name and port and put in client or server mode. Clients check the server's host name against its
 * certificate, and servers require client certificates when two-way TLS is on. Protocols and
 * cipher suites on the configured comma-separated exclusion lists are then removed from those the
 * engine enables.
 */
package com.symelia.security.ssl;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import static com.symelia.security.config.SecurityConfigurationDefaults.DISABLED_CIPHER_SUITES;
import static com.symelia.security.config.SecurityConfigurationDefaults.DISABLED_SECURE_PROTOCOLS;

public class SSLUtils {

  public static SSLEngine createSSLEngine(SSLContext sslContext, SocketChannel socketChannel, boolean client, boolean twoWaySsl) {

    Socket socket = socketChannel.socket();
    InetAddress inetAddress = socket.getInetAddress();

    // The peer's host name and port let the context identify the peer, which host-name checking on
    // the client side needs.
    SSLEngine sslEngine = sslContext.createSSLEngine(inetAddress.getHostName(), socket.getPort());
    sslEngine.setUseClientMode(client);
    SSLParameters sslParameters = new SSLParameters();
    if (client) {
      // HTTPS identification makes the client reject a server certificate that doesn't match the
      // host name given to the engine.
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    } else {
      sslParameters.setNeedClientAuth(twoWaySsl);
    }
    sslEngine.setSSLParameters(sslParameters);
    disableProtocols(sslEngine);
    excludeCipherSuites(sslEngine);

    return sslEngine;
  }

  // Disables legacy SSL/TLS protocol versions
  private static void disableProtocols(SSLEngine sslEngine) {
    Set<String> candidateProtocols = new HashSet<>();
    // Entries are split on commas and compared as exact strings.
    Set<String> exclusionSet = new HashSet<>(Arrays.asList(DISABLED_SECURE_PROTOCOLS.split(",")));

    for( String protocol: sslEngine.getEnabledProtocols() ) {
      if (!exclusionSet.contains(protocol)) {
        candidateProtocols.add(protocol);
      }
    }
    // Only enabled protocols not on the list remain; they pass through a HashSet, so the engine's
    // original order isn't kept.
    sslEngine.setEnabledProtocols(candidateProtocols.toArray(new String[candidateProtocols.size()]));
  }

  // Excludes weak cipher suites
  private static void excludeCipherSuites(SSLEngine sslEngine) {
    Set<String> candidateCiphers = new HashSet<>();
    Set<String> exclusionSet =  new HashSet<>(Arrays.asList(DISABLED_CIPHER_SUITES.split(",")));

    for( String cipher: sslEngine.getEnabledCipherSuites() ) {
      if (!exclusionSet.contains(cipher)) {
        candidateCiphers.add(cipher);
      }
    }
    // Only enabled cipher suites not on the list remain; the same HashSet filter drops their
    // original order.
    sslEngine.setEnabledCipherSuites(candidateCiphers.toArray(new String[candidateCiphers.size()]));
  }

}
