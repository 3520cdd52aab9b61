/*
 * Describes one server by name, host and port, with value equality over all three.
 */
package com.symelia.tools.config;

import java.util.Objects;

public class Server {
  private final String name;
  private final String host;
  private final int port;

  public Server(String name, String host, int port) {
    this.name = name;
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /**
   * Joins host and port with a colon; for example, host "h1" and port 9410 give "h1:9410". A host
   * that already contains colons, such as an IPv6 literal, is not put in brackets.
   */
  public String getHostPort() {
    return host + ":" + port;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Server that = (Server) o;
    // All three fields take part, so two entries at the same host and port with different names
    // are unequal. hashCode hashes the same fields, which keeps the two consistent.
    return port == that.port && Objects.equals(name, that.name) && Objects.equals(host, that.host);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, host, port);
  }

  @Override
  public String toString() {
    return "Server{name='" + name + "', hostPort=" + getHostPort() + "}";
  }
}
