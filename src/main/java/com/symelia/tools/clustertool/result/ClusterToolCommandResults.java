package com.symelia.tools.clustertool.result;

public interface ClusterToolCommandResults {

  /**
   * How a refused or failed command ended.
   */
  enum StatusCode {
    FAILURE,
    PARTIAL_FAILURE,
    BAD_REQUEST
  }
}
