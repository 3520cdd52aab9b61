/*
 * Runs diagnostic commands against every server of a cluster over per-host diagnostic connections,
 * while subclasses supply the MBean name, the reply parsing and the logging. An executeCommand
 * call first reads the cluster configuration through a short-lived topology connection. It then
 * connects to all hosts in parallel, filling a shared host:port-to-entity map and a cluster state
 * reader, and only after that runs the caller's handlers. Those handlers use the protected send
 * methods, which submit one task per server to the per-command thread pool and return a lazy
 * stream of parsed results. The map and the pool last only for one command: the finally block of
 * executeCommand shuts the pool, closes every entity still in the map and clears it.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.tools.client.TopologyEntityProvider;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults;
import com.symelia.tools.clustertool.state.ClusterStateReader;
import com.symelia.tools.clustertool.state.DefaultClusterStateReader;
import com.symelia.tools.clustertool.state.HostPortListSanitizer;
import com.symelia.tools.config.Cluster;
import com.symelia.tools.config.ClusterConfiguration;
import com.symelia.tools.config.Server;
import com.symelia.tools.config.Stripe;
import com.symelia.tools.util.ConnectionPropertiesUtil;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DREQ is the request payload carried by DiagRequest, and DRESULT is the parsed per-server result
 * built by responseToResult. Per-command state sits in instance fields that each executeCommand
 * sets and resets, so calls on one instance must not overlap.
 */
public abstract class AbstractDiagnosticMBeanManager<DREQ, DRESULT> {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDiagnosticMBeanManager.class);

  /**
   * No-op configuration check, used by the overload that takes none.
   */
  private static final Consumer<ClusterConfiguration> EMPTY_CONSUMER = cc -> {};

  /**
   * If a host is still connecting after this many seconds, a scheduled task counts down its
   * probe-latch slot so the other probes stop waiting on it.
   */
  private static final long MAX_PROBE_TIME_LIMIT_SECONDS = 3;

  /**
   * Longest time each connected probe waits for all hosts to count down before it runs the early
   * health check.
   */
  private static final long MAX_PROBE_WAIT_LIMIT_SECONDS = 5;

  private final TopologyManager topologyManager;
  private final CommonEntityManager entityManager;
  /**
   * Keyed by host:port; probe threads write it and request tasks read it, hence concurrent.
   * sendRequestToServer treats a host with no entry as timed out, and a timeout during a send
   * removes the entry.
   */
  private final Map<String, DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity> hostPortDiagnosticsMap;
  /**
   * Connect timeout handed to entityManager when connections are opened; the two-argument
   * constructor takes it from ConnectionPropertiesUtil.
   */
  private final Supplier<String> connectionTimeoutSupplier;
  /**
   * Set by populateHostPortDiagnosticsMap and read from probe threads, hence volatile; it is null
   * when no cluster configuration could be read.
   */
  private volatile DefaultClusterStateReader clusterStateReader;
  /**
   * Created per command and sized to the host count so every server's request can run at once; it
   * is null outside executeCommand, so the send methods work only inside a handler.
   */
  private volatile ExecutorService threadPool;

  public AbstractDiagnosticMBeanManager(TopologyManager topologyManager, CommonEntityManager entityManager) {
    this(topologyManager, entityManager, ConnectionPropertiesUtil::getConnectionTimeout);
  }

  public AbstractDiagnosticMBeanManager(TopologyManager topologyManager, CommonEntityManager entityManager, Supplier<String> connectionTimeoutSupplier) {
    this.topologyManager = topologyManager;
    this.entityManager = entityManager;
    this.hostPortDiagnosticsMap = new ConcurrentHashMap<>();
    this.connectionTimeoutSupplier = connectionTimeoutSupplier;
  }

  /**
   * Same as the seven-argument form, with a configuration check that does nothing.
   */
  protected void executeCommand(String clusterName, List<String> hostPortList, Consumer<ClusterConfiguration> prePrepareCmd, Consumer<ClusterConfiguration> singleStripeHandler, Consumer<ClusterConfiguration> multiStripeHandler, Predicate<ClusterStateReader> prematureHealthCheck) {
    executeCommand(clusterName, hostPortList, EMPTY_CONSUMER, prePrepareCmd, singleStripeHandler, multiStripeHandler, prematureHealthCheck);
  }

  /**
   * The topology connection is closed before any diagnostics connection opens. A non-empty
   * clusterName makes topologyManager validate the configuration against that name; otherwise
   * whatever configuration the entity reports is used. Every RuntimeException, and any IOException
   * wrapped in one, leaves as a ClusterToolException.
   */
  protected void executeCommand(String clusterName, List<String> hostPortList, Consumer<ClusterConfiguration> configCheckConsumer, Consumer<ClusterConfiguration> prePrepareCmd, Consumer<ClusterConfiguration> singleStripeHandler, Consumer<ClusterConfiguration> multiStripeHandler, Predicate<ClusterStateReader> prematureHealthCheck) {
    ClusterConfiguration clusterConfiguration;

    try {
      try (TopologyEntityProvider.ConnectionCloseableTopologyEntity topologyEntity = entityManager.getTopologyEntity(hostPortList, topologyManager.getSecurityRootDirectory(), connectionTimeoutSupplier )) {
        clusterConfiguration = (clusterName != null && !clusterName.isEmpty()) ? topologyManager.validateAndGetClusterConfiguration(topologyEntity.getTopologyEntity(), clusterName)
          : topologyEntity.getTopologyEntity().getClusterConfiguration();
        // Runs while the topology connection is still open and before any host is probed; an
        // exception here ends the command before the thread pool exists.
        configCheckConsumer.accept(clusterConfiguration);
      }
    } catch (RuntimeException e) {
      throw convertException(e);
    } catch (IOException ioe) {
      throw convertException(new RuntimeException(ioe));
    }

    // One thread per host in the configuration, not per address the caller gave.
    this.threadPool = Executors.newFixedThreadPool(clusterConfiguration.getCluster().hostPortList().size());
    try {
      // Blocks until all probes finish, one probe fails, or prematureHealthCheck returns true for
      // the reader; failures come out as IllegalStateException and are converted below.
      populateHostPortDiagnosticsMap(new RealClusterWrapper(clusterConfiguration), prematureHealthCheck);
      prePrepareCmd.accept(clusterConfiguration);
      // Exactly one stripe goes to the single-stripe handler; any other count, zero included, goes
      // to the multi-stripe handler.
      if(clusterConfiguration.getCluster().getStripes().size() == 1) {
        singleStripeHandler.accept(clusterConfiguration);
      } else {
        multiStripeHandler.accept(clusterConfiguration);
      }
    } catch (RuntimeException e) {
      throw convertException(e);
    } finally {
      // Runs on success and on failure, so the next command starts with no pool, no entities and
      // no state reader.
      threadPool.shutdown();
      threadPool = null;
      closeEntitiesAndClearMap(hostPortDiagnosticsMap);
      this.clusterStateReader = null;
    }
    LOGGER.info("Command completed successfully.");
  }

  /**
   * Used when the cluster may not be configured yet. If reading the configuration fails with a
   * ClusterToolException, the command goes on with an empty Optional and probes the given
   * addresses directly. In that case handlers get the empty Optional, and getClusterStateReader
   * throws for them.
   */
  protected void executeCommand(List<String> hostPortList, Consumer<Optional<ClusterConfiguration>> prePrepareCmd, Consumer<Optional<ClusterConfiguration>> commandHandler, Predicate<ClusterStateReader> preMatureHealthCheck) {
    Optional<ClusterConfiguration> clusterConfiguration = Optional.empty();
    try {
      try (TopologyEntityProvider.ConnectionCloseableTopologyEntity  topologyEntity = entityManager.getTopologyEntity(hostPortList, topologyManager.getSecurityRootDirectory())) {
        clusterConfiguration = Optional.of(topologyEntity.getTopologyEntity().getClusterConfiguration());
      }
    } catch (ClusterToolException e) {
      // With no addresses there is nothing to fall back to, so the original error is rethrown
      // unchanged.
      if (hostPortList.isEmpty()) {
        throw e;
      }

    } catch (RuntimeException e) {
      throw convertException(e);
    } catch (IOException ioe) {
      throw convertException(new RuntimeException(ioe));
    }
    // Without a configuration the pool is sized to the given list, which is non-empty here because
    // an empty list was rethrown above.
    int poolSize = clusterConfiguration.map(cc -> cc.getCluster().hostPortList().size()).orElse(hostPortList.size());
    ClusterWrapper wrapper = clusterConfiguration.map(cc ->  (ClusterWrapper)(new RealClusterWrapper(cc))).orElse(new NullClusterWrapper(hostPortList));

    this.threadPool = Executors.newFixedThreadPool(poolSize);
    try {
      // With no configuration there is no state reader to check, so the early release is turned
      // off and the probe step waits for every host or the first failure.
      populateHostPortDiagnosticsMap(wrapper, clusterConfiguration.isPresent() ? preMatureHealthCheck : x -> false);
      prePrepareCmd.accept(clusterConfiguration);
      commandHandler.accept(clusterConfiguration);
    } catch (RuntimeException e) {
      throw convertException(e);
    } finally {
      threadPool.shutdown();
      threadPool = null;
      closeEntitiesAndClearMap(hostPortDiagnosticsMap);
    }
    LOGGER.info("Command completed successfully.");
  }

  /**
   * An existing ClusterToolException is returned as it is. Any other exception gets "Command
   * failed." appended to its message on a new line, or used alone when the message is null or
   * empty; for example, "bad port" becomes "bad port", a line separator, then "Command failed.".
   */
  private ClusterToolException convertException(RuntimeException e) {
    if (e instanceof ClusterToolException) {
      return (ClusterToolException) e;
    } else {
      String errorMessage = e.getMessage();
      if (errorMessage != null && !errorMessage.isEmpty()) {
        errorMessage += System.lineSeparator() + "Command failed.";
      } else {
        errorMessage = "Command failed.";
      }
      // Only IllegalArgumentException maps to BAD_REQUEST; every other runtime error is a FAILURE.
      ClusterToolCommandResults.StatusCode statusCode = (e instanceof IllegalArgumentException) ? ClusterToolCommandResults.StatusCode.BAD_REQUEST : ClusterToolCommandResults.StatusCode.FAILURE;
      return new ClusterToolException(statusCode, errorMessage, e);
    }
  }

  /**
   * A close failure is logged at debug level and does not stop the other entities from closing;
   * the map is emptied afterwards in either case.
   */
  private void closeEntitiesAndClearMap(Map<String, DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity> hostPortDiagnosticsMap) {
    hostPortDiagnosticsMap.values().forEach(connectionCloseableDiagnosticsEntity -> {
      try {
        connectionCloseableDiagnosticsEntity.close();
      } catch (IOException e) {
        LOGGER.debug("Failed to close diagnostic entity with exception: {}", e);
      }
    });
    hostPortDiagnosticsMap.clear();
  }

  // Connects to every host in parallel; returns once all probes finished, one failed, or the health check passed early
  private void populateHostPortDiagnosticsMap(ClusterWrapper wrapper, Predicate<ClusterStateReader> preMatureHealthCheck) {
    // For a NullClusterWrapper this sets the field to null, and both the health check and
    // getClusterStateReader then see that null.
    this.clusterStateReader = wrapper.getClusterStateReader();
    int threadPoolSize = wrapper.getHostPortListSize();
    // Separate from threadPool: these threads run only the connection probes and are shut down
    // before this method returns.
    ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize);
    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    // Main latch, released by the first of three events: an early health check that passes, a
    // stored failure, or the last probe finishing.
    CountDownLatch latch = new CountDownLatch(1);
    // Each host's slot is counted down either by its probe thread after it connects in time or by
    // the scheduled task.
    CountDownLatch hostPortProbeLatch = new CountDownLatch(threadPoolSize);
    // Counts the probes still running; the probe that brings it to zero releases the main latch.
    AtomicInteger threadCount = new AtomicInteger(wrapper.getHostPortListSize());
    // Holds a non-timeout probe failure so it can be rethrown on the calling thread.
    AtomicReference<Exception> exceptionAtomicReference = new AtomicReference<>();
    Consumer<String> connectionProbeConsumer = hostPort -> {
      try {
        // Example: for a host that takes 4 s to connect, this task releases its slot at 3 s, so
        // faster hosts stop waiting at 3 s instead of the full 5 s.
        ScheduledFuture<?> countDownSchedule = scheduledExecutorService.schedule(hostPortProbeLatch::countDown, MAX_PROBE_TIME_LIMIT_SECONDS, TimeUnit.SECONDS);
        DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity entity =
          entityManager.getDiagnosticsEntity(hostPort, topologyManager.getSecurityRootDirectory(), connectionTimeoutSupplier);
        // cancel succeeds only if the scheduled countdown has not run yet; this thread then counts
        // down in its place, so the slot is never released twice.
        boolean cancelled = countDownSchedule.cancel(false);
        if (cancelled) {
          hostPortProbeLatch.countDown();
        }
        // The entity must be in the map before the state map is loaded, because loading skips
        // servers that have no entry.
        hostPortDiagnosticsMap.put(hostPort, entity);
        // Loads state again for every server connected so far, not only for this one.
        wrapper.populateHostPortStateMap();
        // A false result means some host neither connected nor reached its 3 s timer within 5 s;
        // the health check below runs anyway.
        boolean success = hostPortProbeLatch.await(MAX_PROBE_WAIT_LIMIT_SECONDS, TimeUnit.SECONDS);
        // Each connected probe tests the cluster state on its own. The first probe to see a
        // passing check releases the main latch, even while slower hosts are still connecting.
        if(preMatureHealthCheck.test(clusterStateReader)) {
          if(!success) {
            LOGGER.warn("Unable to ensure health probe check started for all hosts in the cluster. Continuing anyway as cluster is Partially available and healthy");
          }
          latch.countDown();
        }
      } catch (RuntimeException | InterruptedException e) {
        // A connect timeout is not recorded as a failure, so an unreachable host leaves no entry
        // in the map and the command goes on without it. Nor is an interrupt, which comes only from
        // shutdownNow once the main latch is released. Any other error is stored and releases the
        // main latch.
        if(contains(e, TimeoutException.class) || contains(e, InterruptedException.class)) {
          //no need to count down as this has been done in scheduled callback or the latch is released
          return;
        }
        exceptionAtomicReference.set(e);
        latch.countDown();
        return;
      } finally {
        // Runs on every exit path, including the early returns in the catch block, so the last
        // probe releases the main latch even when every host timed out.
        threadCount.decrementAndGet();
        if (threadCount.get() == 0) {
          latch.countDown();
        }
      }
    };
    // The parallel stream only hands out the submissions; each host's probe runs on
    // executorService.
    wrapper.getHostPortList().parallelStream().forEach(hostPort -> executorService.execute(() -> connectionProbeConsumer.accept(hostPort)));

    try {
      // Waits with no time limit; the release comes from one of the three events noted on the main
      // latch.
      latch.await();
      executorService.shutdown();
      executorService.awaitTermination(1, TimeUnit.SECONDS);
      scheduledExecutorService.shutdown();
      executorService.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    // Interrupts probes that are still connecting or waiting after an early release; the catch
    // above ignores their InterruptedException.
    executorService.shutdownNow();
    // Only the last stored failure is rethrown. Entities already connected stay in the map for the
    // caller's finally block, which this call runs inside, to close.
    if (exceptionAtomicReference.get() != null) {
      throw new IllegalStateException(exceptionAtomicReference.get());
    }
  }

  /**
   * Lets the probe step work with or without a cluster configuration.
   */
  private interface ClusterWrapper {

    DefaultClusterStateReader getClusterStateReader();

    int getHostPortListSize();

    List<String> getHostPortList();

    void populateHostPortStateMap();
  }

  /**
   * Backed by a configuration that was read: the hosts come from the cluster, and each connected
   * server's state is loaded into a new DefaultClusterStateReader.
   */
  private class RealClusterWrapper implements ClusterWrapper {
    private final DefaultClusterStateReader clusterStateReader;
    private final Cluster cluster;
    /**
     * Each server is paired with the index of its stripe, because the state reader takes both.
     */
    private final List<Map.Entry<Integer, Server>> serversWithStripeId;

    private RealClusterWrapper(ClusterConfiguration clusterConfig) {
      this.cluster = clusterConfig.getCluster();
      this.clusterStateReader = new DefaultClusterStateReader(cluster);
      this.serversWithStripeId = cluster.getStripes().stream().flatMap(stripe -> stripe.getServers().stream().map(s -> new SimpleEntry<>(stripe.getIndex(), s)))
        .collect(Collectors.toList());
    }

    @Override
    public DefaultClusterStateReader getClusterStateReader() {
      return clusterStateReader;
    }

    @Override
    public int getHostPortListSize() {
      return cluster.hostPortList().size();
    }

    @Override
    public List<String> getHostPortList() {
      return cluster.hostPortList();
    }

    @Override
    public void populateHostPortStateMap() {
      loadOrRefreshHostPortStateMap(serversWithStripeId, false);
    }
  }

  /**
   * Used when no configuration could be read: it probes the caller's addresses as given, has no
   * state reader and loads no state.
   */
  private class NullClusterWrapper implements ClusterWrapper {
    private final List<String> hostPortList;

    private NullClusterWrapper(List<String> hostPortList) {
      this.hostPortList = hostPortList;
    }

    @Override
    public DefaultClusterStateReader getClusterStateReader() {
      return null;
    }

    @Override
    public int getHostPortListSize() {
      return hostPortList.size();
    }

    @Override
    public List<String> getHostPortList() {
      return hostPortList;
    }

    @Override
    public void populateHostPortStateMap() {}
  }

  /**
   * Visits only servers that have a diagnostics entity, and hands the reader a supplier that looks
   * the entity up in the map. A false refresh is used after each probe connects and a true one
   * comes from refreshHostPortStateMap; both need a non-null clusterStateReader.
   */
  private void loadOrRefreshHostPortStateMap(List<Map.Entry<Integer, Server>> serversWithStripeId, boolean refresh) {
    serversWithStripeId.parallelStream().filter(e -> hostPortDiagnosticsMap.containsKey(e.getValue().getHostPort()))
      .forEach(entry -> {
          if (refresh) {
            clusterStateReader.refreshServerState(entry.getKey(), entry.getValue(), () -> hostPortDiagnosticsMap.get(entry.getValue().getHostPort()).getDiagnostics());
          } else {
            clusterStateReader.loadServerState(entry.getKey(), entry.getValue(), () -> hostPortDiagnosticsMap.get(entry.getValue().getHostPort()).getDiagnostics());
          }
      });
  }

  /**
   * Lets subclasses update server state during a command; servers whose entry was removed after a
   * timeout are skipped.
   */
  protected void refreshHostPortStateMap(List<Map.Entry<Integer, Server>> serversWithStripeId) {
    loadOrRefreshHostPortStateMap(serversWithStripeId, true);
  }

  /**
   * Walks the cause chain comparing classes exactly, so a subclass of cls does not match; a null
   * throwable returns false.
   */
  protected <T> boolean contains(Throwable e, Class<T> cls) {
    while(e != null) {
      if(e.getClass() == cls) {
        return true;
      }
      e = e.getCause();
    }
    return false;
  }

  /**
   * Tags each result with its stripe as it passes through. The outer stream is lazy, so a stripe's
   * requests are submitted only when the caller's terminal operation reaches that stripe.
   */
  protected Stream<DiagResult<DRESULT>> sendRequestToAllStripes(List<Stripe> stripes, DiagRequest<DREQ> diagExecutionRequest) {
    return stripes.parallelStream().flatMap(stripe ->
      sendRequestToAllServers(stripe.getServers(), diagExecutionRequest)
        .peek(diagResult -> diagResult.setStripe(stripe)));
  }

  /**
   * stripe is set after construction by sendRequestToAllStripes, possibly on another stream
   * thread, hence volatile; it stays null for results from the other send methods.
   */
  protected static class DiagResult<DRESULT> {
    private final Server server;
    private final DRESULT diagExecutionResult;
    private volatile Stripe stripe;

    public DiagResult(Server server, DRESULT diagExecutionResult) {
      this.server = server;
      this.diagExecutionResult = diagExecutionResult;
    }

    public void setStripe(Stripe stripe) {
      this.stripe = stripe;
    }

    public Stripe getStripe() {
      return stripe;
    }

    public Server getServer() {
      return server;
    }

    public DRESULT getDiagExecutionResult() {
      return diagExecutionResult;
    }
  }

  /**
   * Subclasses name the MBean operation through getCmdName.
   */
  protected abstract static class DiagRequest<DREQ> {
    private final DREQ diagExecutionRequest;

    public DiagRequest(DREQ diagExecutionRequest) {
      this.diagExecutionRequest = diagExecutionRequest;
    }

    public DREQ getDiagExecutionRequest() {
      return diagExecutionRequest;
    }

    public abstract String getCmdName();
  }


  /**
   * Invokes the operation with no argument and waits for every reply with no time limit.
   */
  protected Stream<DiagResult<DRESULT>> sendRequestToAllServers(List<Server> servers,
                                                                  DiagRequest<DREQ> diagExecutionRequest) {
    return sendRequestToAllServersLocal(servers, diagExecutionRequest, null, 0);
  }

  /**
   * Passes the same argument to every server.
   */
  protected Stream<DiagResult<DRESULT>> sendRequestToAllServers(List<Server> servers, DiagRequest<DREQ> diagExecutionRequest, String oneArg) {
    return sendRequestToAllServersLocal(servers, diagExecutionRequest, s -> oneArg, 0);
  }

  /**
   * Computes each server's argument on the stream thread before that server's task is submitted.
   */
  protected Stream<DiagResult<DRESULT>> sendRequestToAllServers(List<Server> servers, DiagRequest<DREQ> diagExecutionRequest, Function<Server, String> oneArgFunc) {
    return sendRequestToAllServersLocal(servers, diagExecutionRequest, oneArgFunc, 0);

  }

  /**
   * A timeoutInMillis of zero or less means waiting with no limit.
   */
  protected Stream<DiagResult<DRESULT>> sendRequestToAllServersWithTimeout(List<Server> servers,
                                                                           DiagRequest<DREQ> diagExecutionRequest, long timeoutInMillis) {
    return sendRequestToAllServersLocal(servers, diagExecutionRequest, null, timeoutInMillis);
  }

  /**
   * Collecting into a list makes every task be submitted before any reply is awaited, so the
   * servers work in parallel. The second stream is lazy and does the waiting and parsing when it
   * is consumed. This must run while threadPool is set.
   */
  private Stream<DiagResult<DRESULT>> sendRequestToAllServersLocal(List<Server> servers,
                                                                  DiagRequest<DREQ> diagExecutionRequest,
                                                                  Function<Server, String> oneArgFunction,
                                                                  long timeoutInMillis) {
    return servers.parallelStream()
        .map(server -> submitRequestToServer(server, diagExecutionRequest, oneArgFunction != null ? oneArgFunction.apply(server) : null)).collect(Collectors.toList())
        .parallelStream().map(futureEntry -> waitForServerResponse(futureEntry, timeoutInMillis))
        .map(this::processEachResponse);
  }

  /**
   * With a positive limit, a server that times out is removed from the map so later requests to it
   * return the timeout placeholder at once. Its task is then cancelled with an interrupt, and the
   * placeholder stands in for its reply. Any other failure, or a timeout with no limit set,
   * becomes an IllegalStateException.
   */
  private Map.Entry<Server, String> waitForServerResponse(Entry<Server, Future<Entry<Server, String>>> futureEntry, long timeoutInMillis) {
    try {
      return timeoutInMillis > 0 ? futureEntry.getValue().get(timeoutInMillis, TimeUnit.MILLISECONDS) : futureEntry.getValue().get();
    } catch (Exception e) {
      if(timeoutInMillis > 0 && contains(e, TimeoutException.class)) {
        hostPortDiagnosticsMap.remove(futureEntry.getKey().getHostPort());
        futureEntry.getValue().cancel(true);
        return new AbstractMap.SimpleEntry<>(futureEntry.getKey(), getTimeoutResultAsString());
      }
      throw new IllegalStateException(e);
    }
  }

  /**
   * The task looks up the entity when it runs, not when it is submitted; a null oneArg selects
   * invoke rather than invokeWithArg.
   */
  private Map.Entry<Server,Future<Map.Entry<Server,String>>> submitRequestToServer(Server server, DiagRequest<DREQ> diagExecutionRequest, String oneArg) {
    Future<Map.Entry<Server,String>> futureResponse = threadPool.submit(() -> sendRequestToServer(server, s ->
    {
      if (oneArg == null) {
        return hostPortDiagnosticsMap.get(s.getHostPort()).getDiagnostics().invoke(
            getDiagnosticName(), diagExecutionRequest.getCmdName());
      }
      return hostPortDiagnosticsMap.get(s.getHostPort()).getDiagnostics().invokeWithArg(
          getDiagnosticName(), diagExecutionRequest.getCmdName(), oneArg);
    }));
    return new SimpleEntry<>(server, futureResponse);
  }

  /**
   * responseToResult signals an unusable reply by throwing IllegalArgumentException. If that reply
   * contains "timeout" in any letter case, handleTimeoutDuringSend decides the result (by default
   * it aborts) and the host is removed from the map. Any other bad reply aborts the whole command.
   */
  private DiagResult<DRESULT> processEachResponse(Entry<Server, String> serverRespEntry) {
    try {
      DRESULT diagExecutionResult = responseToResult(serverRespEntry.getValue(), false);
      return new DiagResult<DRESULT>(serverRespEntry.getKey(), diagExecutionResult);
    } catch(IllegalArgumentException e) {
      if(serverRespEntry.getValue().toLowerCase().contains("timeout")) {
        DRESULT diagExecutionResult = handleTimeoutDuringSend();
        hostPortDiagnosticsMap.remove(serverRespEntry.getKey().getHostPort());
        return new DiagResult<DRESULT>(serverRespEntry.getKey(), diagExecutionResult);
      }
      throw new IllegalStateException("Aborting " + getDiagnosticName() + " due to server side errors. Please inspect server side logs for more details.");
    }
  }

  /**
   * Each server gets the value attributeValueFunction derives from the positional name of its
   * stripe; for example, in a two-stripe cluster every server of the second stripe gets
   * attributeValueFunction.apply("stripe1"). Replies are awaited with no time limit and parsed
   * with setAttribute set to true.
   */
  protected Stream<DiagResult<DRESULT>> sendSetAttributeToCluster(Cluster cluster, String attributeName, Function<String, String> attributeValueFunction) {
    Map<Server, String> serverStripeNameMap = createServerStripeNameMapping(cluster);

    return cluster.getServers().parallelStream()
         .map(server -> threadPool.submit(() ->
            sendRequestToServer(server, s -> hostPortDiagnosticsMap.get(s.getHostPort()).getDiagnostics().set(
                getDiagnosticName(), attributeName, attributeValueFunction.apply(serverStripeNameMap.get(s))))))
        .collect(Collectors.toList()).parallelStream().map(future -> {
          try {
            return future.get();
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        })
         .map(serverRespEntry -> new DiagResult<DRESULT>(serverRespEntry.getKey(), responseToResult(serverRespEntry.getValue(), true)));
  }

  /**
   * Returns the timeout placeholder without calling func when the host has no entity, either
   * because it never connected or because an earlier timeout removed it. A timeout or interrupt
   * anywhere in the cause chain also gives the placeholder; any other error propagates.
   */
  protected Entry<Server,String> sendRequestToServer(Server server, Function<Server, String> func) {
    if(hostPortDiagnosticsMap.get(server.getHostPort()) == null) {
      logMsg(server, "TIMEOUT");
      return new AbstractMap.SimpleEntry<>(server, getTimeoutResultAsString());
    }
    try {
      String resp =  func.apply(server);
      logMsg(server, resp);
      return new AbstractMap.SimpleEntry<>(server, resp);
    } catch (RuntimeException e) {
       if(contains(e, TimeoutException.class) || contains(e, InterruptedException.class)) {
         logMsg(server, "TIMEOUT");
         return new AbstractMap.SimpleEntry<>(server, getTimeoutResultAsString());
       }
      throw e;
    }
  }

  /**
   * Names come from each stripe's position in the list, starting at stripe0, not from the stripe's
   * own index; a server listed in two stripes keeps the later name.
   */
  protected Map<Server, String> createServerStripeNameMapping(Cluster cluster) {
    Map<Server, String> serverStripeNameMap = new HashMap<>();
    for (int i = 0; i < cluster.getStripes().size(); i++) {
      String stripeName = "stripe" + i;
      cluster.getStripes().get(i)
           .getServers().forEach(server -> serverStripeNameMap.put(server, stripeName));
    }
    return serverStripeNameMap;
  }

  /**
   * An interrupt during the sleep is rethrown as IllegalStateException.
   */
  protected void sleep(long timeInMillisec) {
    try {
      LOGGER.debug("Sleeping for {} milliseconds.", timeInMillisec);
      Thread.sleep(timeInMillisec);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The reader is set only during a command that read a configuration. Before the probe step,
   * after the seven-argument form finishes, or when no configuration was read, this throws.
   */
  protected ClusterStateReader getClusterStateReader() {
    if(clusterStateReader == null) {
      throw new AssertionError("Internal Error: Unexpected call to get cluster state");
    }
    return clusterStateReader;
  }

  /**
   * Without a state reader, each entry that does not match HostPortListSanitizer.CONTAINS_PORT
   * gets ":" plus CommonEntityManager.DEFAULT_PORT appended, entries that match stay unchanged,
   * and the result goes into a new ArrayList. Otherwise the state reader acts as the sanitizer.
   */
  protected HostPortListSanitizer getHostPortListSanitizer() {
    if (clusterStateReader == null) {
      return givenHostPortList -> givenHostPortList.stream().map(hostPort -> hostPort.matches(HostPortListSanitizer.CONTAINS_PORT) ? hostPort : hostPort + ":" + CommonEntityManager.DEFAULT_PORT).collect(Collectors.toCollection(ArrayList::new));
    }
    return clusterStateReader;
  }

  /**
   * Default handling for a rejected reply that mentions "timeout" during a send: abort. Subclasses
   * may override it to return a placeholder result instead.
   */
  protected DRESULT handleTimeoutDuringSend() {
    throw new IllegalStateException ("Aborting " +  getDiagnosticName() + " as the connection timed out during the process.");
  }

  /**
   * Used as the MBean name in every invoke and set call, and in abort messages.
   */
  protected abstract String getDiagnosticName();

  /**
   * An IllegalArgumentException thrown here sends the reply to the timeout-or-abort handling in
   * processEachResponse; setAttribute is true only for replies to sendSetAttributeToCluster.
   */
  protected abstract DRESULT responseToResult(String response, boolean setAttribute);

  /**
   * Called with each raw reply, or with "TIMEOUT" when a host has no entity or its call timed out.
   */
  protected abstract void logMsg(Server server, String msg);

  /**
   * Stands in for the reply of any server that timed out or has no entity.
   */
  protected abstract String getTimeoutResultAsString();
}
