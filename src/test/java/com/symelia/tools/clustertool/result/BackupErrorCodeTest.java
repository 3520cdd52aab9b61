/*
 * Checks how BackupErrorCode maps backup results to detailed codes and how a ClusterToolException
 * renders its detailed status: the code's message, a header naming the cluster, one indented line
 * per server, a period, then the command message and a closing line for partial failure.
 */
package com.symelia.tools.clustertool.result;

import com.symelia.br.common.BackupExecutionResult;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.exceptions.ServerError;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BackupErrorCodeTest {

  @Test
  public void mapsResultsAndFormatsTheStatus() {
    assertEquals(BackupErrorCode.BACKUP_FAILED, BackupErrorCode.mapToDetailedErrorCode(BackupExecutionResult.BACKUP_TIMEOUT));
    assertEquals(BackupErrorCode.PREPARE_FOR_BACKUP_FAILED, BackupErrorCode.mapToDetailedErrorCode(BackupExecutionResult.PREPARE_TIMEOUT));
    // A null result maps to SERVER_ERROR.
    assertEquals(BackupErrorCode.SERVER_ERROR, BackupErrorCode.mapToDetailedErrorCode(null));

    BackupErrorCode code = (BackupErrorCode) BackupErrorCode.mapToDetailedErrorCode(BackupExecutionResult.SNAPSHOT_FAILED);
    // A ServerError built from a code prints as an error line with the code's message, while one
    // built from a string prints as a state line.
    ClusterToolException exception = new ClusterToolException(StatusCode.PARTIAL_FAILURE,
        code.getDetailedErrorStatus(Arrays.asList(new ServerError("h1:9410", code), new ServerError("h2:9410", "PASSIVE")), "c1"), "Backup failed");
    String n = System.lineSeparator();
    assertEquals("Failed to create snapshot(s)" + n + "Detailed Error Status for Cluster `c1` :" + n
        + "   ServerError{host='h1:9410', Error='Failed to create snapshot(s)'}" + n
        + "   ServerState{host='h2:9410', State='PASSIVE'}." + n + "Backup failed." + n + "Command completed with errors.", exception.getMessage());
  }
}
