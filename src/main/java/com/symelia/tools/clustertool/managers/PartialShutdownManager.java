/*
 * Contract for partial shutdowns: stop given servers if passive or if active, all actives or
 * passives of a named cluster, or given servers in any role.
 */
package com.symelia.tools.clustertool.managers;

import java.util.List;

public interface PartialShutdownManager {
  void stopIfPassive(List<String> hostPortList);
  void stopIfActive(List<String> hostPortList);
  void stopAllActives(String clusterName, List<String> hostPortList);
  void stopAllPassives(String clusterName, List<String> hostPortList);
  void stopServers(List<String> hostPortList);
}
