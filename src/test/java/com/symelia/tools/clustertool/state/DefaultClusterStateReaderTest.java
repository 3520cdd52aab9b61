/*
 * Checks DefaultClusterStateReader's health checks, host:port normalising and the backup reports
 * that read its loaded states. load builds the configured stripes first, numbering them from 1,
 * and then feeds each server's state into the reader, with each StandInServer acting as the
 * supplier of its own state.
 */
package com.symelia.tools.clustertool.state;

import com.symelia.stubs.cluster.StandInServer;
import com.symelia.tools.clustertool.result.BackupErrorCode;
import com.symelia.tools.config.Cluster;
import com.symelia.tools.config.Server;
import com.symelia.tools.config.Stripe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DefaultClusterStateReaderTest {

  /**
   * A reader loaded with the given stand-in servers, one stripe a list.
   */
  @SafeVarargs
  private static DefaultClusterStateReader load(List<StandInServer>... stripes) {
    // The configuration must list every stripe before any state is loaded, so the stripes are
    // walked twice.
    List<Stripe> configured = new ArrayList<>();
    for (int i = 0; i < stripes.length; i++) {
      configured.add(new Stripe(i + 1, stripes[i].stream().map(StandInServer::getServer).collect(Collectors.toList())));
    }
    DefaultClusterStateReader reader = new DefaultClusterStateReader(new Cluster(configured));
    for (int i = 0; i < stripes.length; i++) {
      for (StandInServer standIn : stripes[i]) {
        reader.loadServerState(i + 1, standIn.getServer(), () -> standIn);
      }
    }
    return reader;
  }

  /**
   * The host is always "host-" plus the name, which is why the tests address servers as
   * host-a1:9410 and so on.
   */
  private static StandInServer server(String name, int port, String state) {
    return new StandInServer(name, "host-" + name, port, state);
  }

  @Test
  public void allNodesHealthyNeedsOneActiveAndOnlyHealthyPassivesInEveryStripe() {
    // allNodesHealthy sets this flag when any server is reachable; stripe 2 has an active and no
    // passive and still counts as healthy.
    AtomicBoolean anyReachable = new AtomicBoolean();
    assertTrue(load(asList(server("a1", 9410, "ACTIVE-COORDINATOR"), server("p1", 9410, "PASSIVE-STANDBY")),
        singletonList(server("a2", 9410, "ACTIVE-COORDINATOR"))).allNodesHealthy(anyReachable));
    assertTrue(anyReachable.get());

    DefaultClusterStateReader syncing = load(asList(server("a1", 9410, "ACTIVE-COORDINATOR"), server("p1", 9410, "PASSIVE-SYNCING")));
    // A syncing passive makes the cluster unhealthy, and a null flag is accepted.
    assertFalse(syncing.allNodesHealthy(null));
    // With true the syncing server is reported as SYNCHRONIZING; with false nothing is reported.
    assertEquals("[ServerState{host='host-p1:9410', State='SYNCHRONIZING'}]", syncing.getServerSpecificErrors(true).toString());
    assertTrue(syncing.getServerSpecificErrors(false).isEmpty());

    AtomicBoolean noneReachable = new AtomicBoolean();
    // A lone STARTING server is unhealthy and leaves the flag false.
    assertFalse(load(singletonList(server("a1", 9410, "STARTING"))).allNodesHealthy(noneReachable));
    assertFalse(noneReachable.get());
  }

  @Test
  public void givenNodesMustHaveTheirRoleInAHealthyCluster() {
    List<StandInServer> stripe1 = asList(server("a1", 9410, "ACTIVE-COORDINATOR"), server("p1", 9410, "PASSIVE-STANDBY"));
    DefaultClusterStateReader reader = load(stripe1, singletonList(server("a2", 9410, "ACTIVE-COORDINATOR")));
    assertTrue(reader.healthyClusterAndGivenNodesPassive(singletonList("host-p1:9410")));
    assertFalse(reader.healthyClusterAndGivenNodesPassive(singletonList("host-a1:9410")));
    // Listing the same passive twice makes the check fail.
    assertFalse(reader.healthyClusterAndGivenNodesPassive(asList("host-p1:9410", "host-p1:9410")));

    assertTrue(reader.fullyHealthyClusterAndGivenNodesActive(singletonList("host-a1:9410")));
    // a2 is the active of a stripe with no passive, and this check fails for it; a null list also
    // fails.
    assertFalse(reader.fullyHealthyClusterAndGivenNodesActive(singletonList("host-a2:9410")));
    assertFalse(reader.fullyHealthyClusterAndGivenNodesActive(null));

    DefaultClusterStateReader suspended = load(asList(server("a1", 9410, "ACTIVE-SUSPENDED"), server("p1", 9410, "PASSIVE-STANDBY")));
    // A suspended active makes the passive check fail although p1 is a standby.
    assertFalse(suspended.healthyClusterAndGivenNodesPassive(singletonList("host-p1:9410")));
  }

  @Test
  public void bareHostsGetTheirConfiguredPort() {
    DefaultClusterStateReader reader = load(asList(server("a1", 9510, "ACTIVE-COORDINATOR"), server("p1", 9610, "PASSIVE-STANDBY")));
    // Bare hosts take their configured port (9510, 9610), an explicit port is kept, and an unknown
    // host gets 9410.
    assertEquals(asList("host-a1:9510", "host-p1:9610", "host-p1:9611", "host-x:9410"),
        reader.sanitizeHostPortList(asList("host-a1", "host-p1", "host-p1:9611", "host-x")));
    assertTrue(reader.healthyClusterAndGivenNodesReachable(singletonList("host-p1"), false));
  }

  @Test
  public void backupReportsReadTheLoadedStates() {
    List<StandInServer> stripe1 = asList(server("a1", 9410, "ACTIVE-COORDINATOR"), server("p1", 9410, "PASSIVE-SUSPENDED"));
    DefaultClusterStateReader reader = load(stripe1);
    String n = System.lineSeparator();
    // ACTIVE-COORDINATOR is reported as ACTIVE and PASSIVE-SUSPENDED as PASSIVE_SUSPENDED; a
    // server absent from the reader is reported as UNKNOWN, and a null cluster name drops the name
    // from the header.
    assertEquals("Failed to backup snapshot(s)" + n + "Detailed Error Status for Cluster `tc` :" + n
            + "   ServerState{host='host-a1:9410', State='ACTIVE'}" + n + "   ServerState{host='host-p1:9410', State='PASSIVE_SUSPENDED'}",
        BackupErrorCode.BACKUP_FAILED.getDetailedErrorStatusForFailedStripes(reader.getCluster().getStripes(), reader, "tc").toString());
    assertEquals("Server not in good state for backup" + n + "Detailed Error Status :" + n
            + "   ServerState{host='host-p1:9410', State='PASSIVE_SUSPENDED'}" + n + "   ServerState{host='host-x:9410', State='UNKNOWN'}",
        BackupErrorCode.SERVER_ERROR.getDetailedErrorStatusForFailedServers(
            asList(new Server("p1", "host-p1", 9410), new Server("x", "host-x", 9410)), reader, null).toString());
  }
}
