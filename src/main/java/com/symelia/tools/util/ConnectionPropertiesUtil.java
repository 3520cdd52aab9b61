package com.symelia.tools.util;

/**
 * Timeouts in milliseconds, as text; each can be set by the JVM system property named beside it.
 */
public class ConnectionPropertiesUtil {
  public static final String CONNECTION_TIMEOUT = "cluster.tool.connection.timeout";
  public static final String PRE_SHUTDOWN_CONNECTION_TIMEOUT = "cluster.tool.pre.shutdown.connection.timeout";
  public static final String SHUTDOWN_REQUEST_TIMEOUT = "cluster.tool.shutdown.request.timeout";

  public static String getConnectionTimeout() {
    return System.getProperty(CONNECTION_TIMEOUT, "30000");
  }

  public static String getPreShutdownConnectionTimeout() {
    return System.getProperty(PRE_SHUTDOWN_CONNECTION_TIMEOUT, "10000");
  }

  public static String getShutdownRequestTimeout() {
    return System.getProperty(SHUTDOWN_REQUEST_TIMEOUT, "10000");
  }
}
