package com.symelia.tools.clustertool.managers;

import com.symelia.shutdown.common.ExtraShutdownOptions;
import com.symelia.stubs.cluster.StandInCluster;
import com.symelia.stubs.cluster.StandInServer;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode;
import com.symelia.tools.util.ConnectionPropertiesUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.emptySet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The managers as a caller builds them, run through the host client's connection code against a
 * stand-in cluster of two stripes, each with an active and a passive.
 */
public class ShutdownManagersTest {
  private final StandInServer a1 = new StandInServer("a1", "host-a1", 9410, "ACTIVE-COORDINATOR");
  private final StandInServer p1 = new StandInServer("p1", "host-p1", 9410, "PASSIVE-STANDBY");
  private final StandInServer a2 = new StandInServer("a2", "host-a2", 9410, "ACTIVE-COORDINATOR");
  private final StandInServer p2 = new StandInServer("p2", "host-p2", 9410, "PASSIVE-STANDBY");
  private StandInCluster cluster;

  /**
   * Sets the connection and shutdown timeouts low for the whole class so that unreachable servers
   * fail quickly; the properties are not cleared afterwards.
   */
  @BeforeClass
  public static void shortTimeouts() {
    System.setProperty(ConnectionPropertiesUtil.CONNECTION_TIMEOUT, "300");
    System.setProperty(ConnectionPropertiesUtil.PRE_SHUTDOWN_CONNECTION_TIMEOUT, "300");
    System.setProperty(ConnectionPropertiesUtil.SHUTDOWN_REQUEST_TIMEOUT, "2000");
  }

  @After
  public void stopCluster() {
    // Every test must assign cluster before it ends, or this throws; tests that restart a cluster
    // close the old one first and leave the new one here.
    cluster.close();
  }

  private void twoStripes(String clusterName) {
    cluster = StandInCluster.start(clusterName, asList(a1, p1), asList(a2, p2));
  }

  /**
   * Both factories build a fresh manager on each call, so no state carries over from one command
   * to the next.
   */
  private static FullShutdownManager full() {
    return new DefaultFullShutdownManager(new TopologyManager(null), new CommonEntityManager());
  }

  private static PartialShutdownManager partial() {
    return new DefaultPartialShutdownManager(new TopologyManager(null), new CommonEntityManager());
  }

  private static void assertDown(boolean down, StandInServer... servers) {
    for (StandInServer server : servers) {
      // The host:port is the assertion message, so a failure names the server.
      assertEquals(server.getServer().getHostPort(), down, server.isDown());
    }
  }

  /**
   * Returns the caught exception so a test can inspect its message and detail; fail always throws,
   * so the return after it only completes the method.
   */
  private static ClusterToolException assertRefused(Runnable command, StatusCode statusCode) {
    try {
      command.run();
      fail("the command went through");
      return null;
    } catch (ClusterToolException e) {
      assertEquals(e.getMessage(), statusCode, e.getStatusCode());
      return e;
    }
  }

  @Test
  public void fullShutdownStopsEveryServer() {
    twoStripes("tc");
    // The listed host:ports are only entry points: the full shutdown still stops all four servers,
    // including a2, which is not listed.
    full().stopCluster("tc", asList("host-p2:9410", "host-a1:9410"), ExtraShutdownOptions.builder().build());
    assertDown(true, a1, p1, a2, p2);
  }

  @Test
  public void stopsGivenPassives() {
    twoStripes("tc");
    // A bare host without a port is accepted and matched to its configured port.
    partial().stopIfPassive(asList("host-p1"));
    assertDown(true, p1);
    assertDown(false, a1, a2, p2);
  }

  @Test
  public void stopsGivenActives() {
    twoStripes("tc");
    partial().stopIfActive(asList("host-a2:9410"));
    assertDown(true, a2);
    assertDown(false, a1, p1, p2);
  }

  @Test
  public void stopsAllPassivesOfACluster() {
    twoStripes("tc");
    // Reached through stripe 1's active, the command stops the passives of both stripes and leaves
    // every active up.
    partial().stopAllPassives("tc", asList("host-a1:9410"));
    assertDown(true, p1, p2);
    assertDown(false, a1, a2);
  }

  @Test
  public void stopsAllActivesOfACluster() {
    twoStripes("tc");
    partial().stopAllActives("tc", asList("host-p1:9410"));
    assertDown(true, a1, a2);
    assertDown(false, p1, p2);
  }

  @Test
  public void stopsGivenServersWithAndWithoutAStoredConfiguration() {
    twoStripes("tc");
    partial().stopServers(asList("host-p1:9410", "host-a2:9410"));
    assertDown(true, p1, a2);
    assertDown(false, a1, p2);
    // The second half starts servers without a stored configuration and checks that only the
    // listed ones stop, leaving p4 up.
    cluster.close();

    StandInServer a3 = new StandInServer("a3", "host-a3", 9410, "ACTIVE-COORDINATOR");
    StandInServer p3 = new StandInServer("p3", "host-p3", 9410, "PASSIVE-STANDBY");
    StandInServer p4 = new StandInServer("p4", "host-p4", 9410, "PASSIVE-STANDBY");
    cluster = StandInCluster.startWithoutConfiguration(a3, p3, p4);
    partial().stopServers(asList("host-a3:9410", "host-p3:9410"));
    assertDown(true, a3, p3);
    assertDown(false, p4);
  }

  @Test
  public void clientsConnectedAreReportedPerServerUnlessForced() {
    // Set before the cluster starts, so a1 reports live clients when probed.
    a1.withClientsConnected();
    twoStripes("tc");
    ClusterToolException refused = assertRefused(() -> full().stopCluster("tc", asList("host-a1:9410"), ExtraShutdownOptions.builder().build()), StatusCode.FAILURE);
    // The detail names a1 and its error, and the message ends with the safe-shutdown refusal; no
    // server is stopped.
    assertEquals("Clients are connected and live" + System.lineSeparator() + "Detailed Error Status for Cluster `tc` :" + System.lineSeparator()
        + "   ServerError{host='host-a1:9410', Error='Clients are connected and live'}", refused.getDetailedErrorStatus().toString());
    assertTrue(refused.getMessage(), refused.getMessage().endsWith("Unable to process safe shutdown request." + System.lineSeparator() + "Command failed."));
    assertDown(false, a1, p1, a2, p2);

    // The forced option overrides the client check and stops all four servers.
    full().stopCluster("tc", asList("host-a1:9410"), ExtraShutdownOptions.builder().forcedShutdown().build());
    assertDown(true, a1, p1, a2, p2);
  }

  @Test
  public void anUnhealthyClusterIsRefusedUnlessForcedWithAServerReachable() {
    StandInServer syncing = new StandInServer("p2", "host-p2", 9410, "PASSIVE-SYNCING");
    cluster = StandInCluster.start("tc", asList(a1, p1), asList(a2, syncing));
    ClusterToolException refused = assertRefused(() -> full().stopCluster("tc", asList("host-a1:9410"), ExtraShutdownOptions.builder().build()), StatusCode.FAILURE);
    assertTrue(refused.getMessage(), refused.getMessage().startsWith("Either cluster is not fully formed or one or more server(s) are not reachable"
        + System.lineSeparator() + "Detailed Error Status for Cluster `tc` :" + System.lineSeparator() + "   ServerState{host='host-p2:9410', State='SYNCHRONIZING'}."));
    assertDown(false, a1, p1, a2, syncing);
    cluster.close();

    // With three of four servers unreachable, a forced full shutdown still goes through and stops
    // the one server it can reach.
    p1.down();
    a2.down();
    p2.down();
    twoStripes("tc");
    full().stopCluster("tc", asList("host-a1:9410"), ExtraShutdownOptions.builder().forcedShutdown().build());
    assertDown(true, a1);
  }

  @Test
  public void aWrongClusterNameIsABadRequest() {
    twoStripes("tc");
    // Both managers check the given name against the cluster's before stopping anything.
    assertRefused(() -> full().stopCluster("other", asList("host-a1:9410"), ExtraShutdownOptions.builder().build()), StatusCode.BAD_REQUEST);
    assertRefused(() -> partial().stopAllPassives("other", asList("host-a1:9410")), StatusCode.BAD_REQUEST);
    assertDown(false, a1, p1, a2, p2);
  }

  @Test
  public void serversThatStayUpMakeAPartialFailure() {
    p2.down();
    twoStripes("tc");
    // p1 stops but p2 was down before the start, so the command reports PARTIAL_FAILURE with a
    // single server error for p2.
    ClusterToolException partialFailure = assertRefused(() -> partial().stopServers(asList("host-p1:9410", "host-p2:9410")), StatusCode.PARTIAL_FAILURE);
    assertEquals("[ServerError{host='host-p2:9410', Error='Server is not reachable'}]", partialFailure.getDetailedErrorStatus().getServerSpecificError().toString());
    assertDown(true, p1);
    assertDown(false, a1, a2);
  }

  @Test
  public void aProbeThatFailsEndsTheCommandWithTheOpenedEntitiesClosed() {
    twoStripes("tc");
    // A concurrent set records which diagnostics entities are open, so a leak shows up as a
    // leftover host:port.
    Set<String> open = ConcurrentHashMap.newKeySet();
    CommonEntityManager entities = new CommonEntityManager() {
      @Override
      public DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity getDiagnosticsEntity(String hostPort, Path securityRootDirectory, Supplier<String> connectionTimeoutSupplier) {
        // Failing the probe of p2 stands for a server whose connection is refused.
        if (hostPort.equals("host-p2:9410")) {
          throw new IllegalStateException("Connection refused by " + hostPort);
        }
        DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity entity = super.getDiagnosticsEntity(hostPort, securityRootDirectory, connectionTimeoutSupplier);
        open.add(hostPort);
        // Wraps the real entity so that closing it also removes its host:port from open before
        // closing the real one.
        return new DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity(null, entity.getDiagnostics()) {
          @Override
          public void close() throws IOException {
            open.remove(hostPort);
            entity.close();
          }
        };
      }
    };
    // Both commands fail and open ends up empty, so every entity opened before the failure was
    // closed.
    assertRefused(() -> new DefaultFullShutdownManager(new TopologyManager(null), entities).stopCluster("tc", asList("host-a1:9410"), ExtraShutdownOptions.builder().build()), StatusCode.FAILURE);
    assertEquals(emptySet(), open);
    // Only p1 is listed, yet the failed probe of p2 still ends the command, so the partial manager
    // probes servers beyond the listed ones.
    assertRefused(() -> new DefaultPartialShutdownManager(new TopologyManager(null), entities).stopServers(asList("host-p1:9410")), StatusCode.FAILURE);
    assertEquals(emptySet(), open);
    assertDown(false, a1, p1, a2, p2);
  }

  @Test
  public void partialShutdownsNeedANamedClusterWithPassives() {
    // An empty cluster name makes a partial shutdown a BAD_REQUEST.
    twoStripes("");
    ClusterToolException unnamed = assertRefused(() -> partial().stopIfPassive(asList("host-p1:9410")), StatusCode.BAD_REQUEST);
    assertTrue(unnamed.getMessage(), unnamed.getMessage().contains("cluster is not configured"));
    cluster.close();

    // Stripes with an active and no passive make stopAllActives a BAD_REQUEST, and no server is
    // stopped.
    cluster = StandInCluster.start("tc", asList(a1), asList(a2));
    List<String> actives = asList("host-a1:9410");
    ClusterToolException noPassives = assertRefused(() -> partial().stopAllActives("tc", actives), StatusCode.BAD_REQUEST);
    assertTrue(noPassives.getMessage(), noPassives.getMessage().contains("should have at least one passive configured"));
    assertFalse(a1.isDown() || a2.isDown());
  }
}
