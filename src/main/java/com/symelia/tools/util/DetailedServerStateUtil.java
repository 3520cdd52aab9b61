package com.symelia.tools.util;

import com.terracotta.diagnostic.Diagnostics;

public class DetailedServerStateUtil {

  /**
   * The state text the server reports, such as ACTIVE-COORDINATOR.
   */
  public static String getDetailedServerState(Diagnostics diagnostics) {
    return diagnostics.getState();
  }
}
