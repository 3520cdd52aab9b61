/*
 * STAND-IN: one server of a cluster, which this project does not rebuild. It holds a name, an
 * address, the state text a server reports and whether it is down, has clients connected or runs
 * a backup, and serves as its own diagnostics entity: it answers getState() and the "Shutdown"
 * operations with results computed from that state. Any other diagnostics call is unsupported.
 */
package com.symelia.stubs.cluster;

import com.symelia.shutdown.common.ExtraShutdownOptions;
import com.symelia.shutdown.common.ShutdownRequest;
import com.symelia.shutdown.common.ShutdownResult;
import com.symelia.tools.config.Server;
import com.terracotta.diagnostic.Diagnostics;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

/**
 * Answers come from flags held in memory rather than from a running server, and close does nothing
 * here, whereas closing a Terracotta diagnostics connection releases its link to the server.
 */
public class StandInServer implements Diagnostics {
  private final Server server;
  private final String state;
  private boolean down;
  private boolean clientsConnected;
  private boolean backupRunning;
  private boolean prepared;

  /**
   * The state is the text a server reports, e.g. ACTIVE-COORDINATOR or PASSIVE-STANDBY.
   */
  public StandInServer(String name, String host, int port, String state) {
    this.server = new Server(name, host, port);
    this.state = state;
  }

  public Server getServer() {
    return server;
  }

  public synchronized boolean isDown() {
    return down;
  }

  public synchronized StandInServer down() {
    down = true;
    return this;
  }

  public synchronized StandInServer withClientsConnected() {
    clientsConnected = true;
    return this;
  }

  public synchronized StandInServer withBackupRunning() {
    backupRunning = true;
    return this;
  }

  private boolean isActive() {
    return state.startsWith("ACTIVE");
  }

  /**
   * What a request to a server that is gone ends with.
   */
  private RuntimeException timeout() {
    return new IllegalStateException(new TimeoutException("Request to " + server.getHostPort() + " timed out"));
  }

  @Override
  public synchronized String getState() {
    if (down) {
      throw timeout();
    }
    return state;
  }

  @Override
  public String invoke(String managedBean, String operation) {
    return invokeWithArg(managedBean, operation, null);
  }

  @Override
  public synchronized String invokeWithArg(String managedBean, String operation, String arg) {
    if (down) {
      throw timeout();
    }
    if (!managedBean.equals("Shutdown")) {
      throw new UnsupportedOperationException(managedBean);
    }
    ShutdownRequest request = Arrays.stream(ShutdownRequest.values()).filter(r -> r.getCmdName().equals(operation)).findFirst()
        .orElseThrow(() -> new UnsupportedOperationException(operation));
    switch (request) {
      case SAFE_TO_SHUTDOWN:
        return safeToShutdown(arg).name();
      case PREPARE_TO_SHUTDOWN:
        ShutdownResult result = prepared ? ShutdownResult.SHUTDOWN_IN_PROGRESS : ShutdownResult.SUCCESS;
        prepared = true;
        return result.name();
      case ABORT_SHUTDOWN:
        prepared = false;
        return ShutdownResult.SUCCESS.name();
      case STOP_IF_PASSIVE:
      case STOP_IF_ACTIVE:
        if (isActive() != (request == ShutdownRequest.STOP_IF_ACTIVE)) {
          return ShutdownResult.INVALID_STATE_FOR_SHUTDOWN.name();
        }
        down = true;
        throw timeout();
      default:
        down = true;
        throw timeout();
    }
  }

  private ShutdownResult safeToShutdown(String options) {
    boolean force = false;
    Boolean activeHint = null;
    if (options != null) {
      Iterator<String> tokens = Arrays.asList(ExtraShutdownOptions.delimitedToSpace(options).trim().split(" +")).iterator();
      while (tokens.hasNext()) {
        String token = tokens.next();
        if (token.equals("-f")) {
          force = true;
        } else if (token.equals("-a") || token.equals("-p")) {
          activeHint = token.equals("-a");
        } else if (token.equals("-n") && tokens.hasNext()) {
          tokens.next();
        } else if (!token.equals("-i") && !token.equals("-r") && !token.isEmpty()) {
          return ShutdownResult.INVALID_OPTIONS_FOR_SHUTDOWN;
        }
      }
    }
    if (activeHint != null && activeHint != isActive()) {
      return ShutdownResult.INVALID_STATE_FOR_SHUTDOWN;
    } else if (backupRunning) {
      return ShutdownResult.NOT_READY_FOR_SHUTDOWN_CRITICAL_OPERATIONS;
    } else if (isActive() && clientsConnected && !force) {
      return ShutdownResult.NOT_READY_FOR_SHUTDOWN_CLIENTS_CONNECTED;
    }
    return prepared ? ShutdownResult.SHUTDOWN_IN_PROGRESS : ShutdownResult.SUCCESS;
  }

  @Override
  public void close() {
  }

  @Override
  public String list(String managedBean) {
    throw new UnsupportedOperationException("list");
  }

  @Override
  public String getInitialState() {
    throw new UnsupportedOperationException("getInitialState");
  }

  @Override
  public String getClusterState() {
    throw new UnsupportedOperationException("getClusterState");
  }

  @Override
  public String getConfig() {
    throw new UnsupportedOperationException("getConfig");
  }

  @Override
  public String getProcessArguments() {
    throw new UnsupportedOperationException("getProcessArguments");
  }

  @Override
  public String getThreadDump() {
    throw new UnsupportedOperationException("getThreadDump");
  }

  @Override
  public String terminateServer() {
    throw new UnsupportedOperationException("terminateServer");
  }

  @Override
  public String restartServer() {
    throw new UnsupportedOperationException("restartServer");
  }

  @Override
  public String forceTerminateServer() {
    throw new UnsupportedOperationException("forceTerminateServer");
  }

  @Override
  public String get(String managedBean, String attribute) {
    throw new UnsupportedOperationException("get");
  }

  @Override
  public String set(String managedBean, String attribute, String value) {
    throw new UnsupportedOperationException("set");
  }
}
