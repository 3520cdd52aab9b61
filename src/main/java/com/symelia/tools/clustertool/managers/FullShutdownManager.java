/*
 * Contract for stopping a named cluster, given host:port addresses and extra shutdown options.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.shutdown.common.ExtraShutdownOptions;

import java.util.List;

public interface FullShutdownManager {
  void stopCluster(String clusterName, List<String> hostPortList, ExtraShutdownOptions extraShutdownOptions);
}
