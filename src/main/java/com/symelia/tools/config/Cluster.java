/*
 * Holds a cluster as a list of stripes. Server lists are not stored but derived from the stripes
 * each time they are asked for.
 */
package com.symelia.tools.config;

import java.util.List;
import java.util.stream.Collectors;

public class Cluster {
  private final List<Stripe> stripes;

  public Cluster(List<Stripe> stripes) {
    this.stripes = stripes;
  }

  public List<Stripe> getStripes() {
    return stripes;
  }

  /**
   * Every server, stripe by stripe.
   */
  public List<Server> getServers() {
    // A new list is built on every call, and a server listed in two stripes appears twice.
    return stripes.stream().flatMap(stripe -> stripe.getServers().stream()).collect(Collectors.toList());
  }

  /**
   * Returns host:port strings in getServers order, the form that
   * CommonEntityManager.getTopologyEntity parses back into addresses.
   */
  public List<String> hostPortList() {
    return getServers().stream().map(Server::getHostPort).collect(Collectors.toList());
  }
}
