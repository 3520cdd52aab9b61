/*
 * Turns backup outcomes, reported as BackupExecutionResult values, into user-facing error codes,
 * each with a message and the results it stands for. It also builds a DefaultDetailedErrorStatus
 * that pairs a code with per-server errors. Those errors come from a list the caller passes in, or
 * from a ClusterStateReader queried by each server's host:port. With DefaultClusterStateReader, a
 * server it has not loaded is reported as UNKNOWN.
 */
package com.symelia.tools.clustertool.result;

import com.symelia.br.common.BackupExecutionResult;
import com.symelia.tools.clustertool.exceptions.DetailedErrorCode;
import com.symelia.tools.clustertool.exceptions.DetailedErrorStatus;
import com.symelia.tools.clustertool.exceptions.ServerError;
import com.symelia.tools.clustertool.state.ClusterStateReader;
import com.symelia.tools.config.Server;
import com.symelia.tools.config.Stripe;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum BackupErrorCode implements DetailedErrorCode {
  BACKUP_NOT_CONFIGURED("Either backup is not configured or another backup is in progress"),
  CLUSTER_NOT_HEALTHY("Either there is a suspended active or there are no actives in the cluster"),
  PREPARE_FOR_BACKUP_FAILED("Failed to prepare the stripe(s) for backup", BackupExecutionResult.PREPARE_TIMEOUT),
  SNAPSHOT_FAILED("Failed to create snapshot(s)", BackupExecutionResult.SNAPSHOT_FAILED),
  BACKUP_FAILED("Failed to backup snapshot(s)", BackupExecutionResult.BACKUP_FAILURE, BackupExecutionResult.BACKUP_TIMEOUT),
  BACKUP_MOVE_FAILED("Failed to move backup to final location"),
  BACKUP_ABORTED("Backup aborted" , BackupExecutionResult.EXTERNAL_ABORT),
  SERVER_ERROR("Server not in good state for backup" , BackupExecutionResult.INVALID_STATE);

  private final String errorMessage;
  /**
   * Results that map to this code. No result appears in two constants' lists, so
   * mapToDetailedErrorCode finds at most one match. The list is empty for codes that callers only
   * pick directly, such as BACKUP_MOVE_FAILED, and the mapping never returns those.
   */
  private final List<BackupExecutionResult> mappedBackupResultList;

  BackupErrorCode(String errorMessage, BackupExecutionResult... backupResults) {
    this.errorMessage = errorMessage;
    // A constant declared with no results gets an empty list, so contains is false for every
    // result.
    this.mappedBackupResultList = backupResults.length > 0 ? Arrays.asList(backupResults) : Collections.emptyList();
  }

  @Override
  public String getName() {
    return name();
  }

  @Override
  public String getMessage() {
    return errorMessage;
  }

  private boolean contains(BackupExecutionResult result) {
    return this.mappedBackupResultList.contains(result);
  }

  public DetailedErrorStatus getDetailedErrorStatus(List<ServerError> serverErrorList, String clusterName) {
    return new DefaultDetailedErrorStatus(serverErrorList, this, clusterName);
  }

  /**
   * Builds one ServerError per given server, in list order, each looked up in the reader by
   * host:port.
   */
  public DetailedErrorStatus getDetailedErrorStatusForFailedServers(List<Server> serverList, ClusterStateReader reader, String clusterName) {
    return new DefaultDetailedErrorStatus(
            serverList
                    .stream()
                    .map(s -> reader.getServerSpecificError(s.getHostPort()))
                    .collect(Collectors.toList()),
            this, clusterName);
  }


  public DetailedErrorStatus getDetailedErrorStatusForFailedStripes(List<Stripe> stripeList, ClusterStateReader reader, String clusterName) {
    // Every server of every given stripe adds one error, so two stripes of two servers each give
    // four entries.
    List<ServerError> serverErrors = stripeList.stream()
            .flatMap(s -> s.getServers().stream())
            .map(s -> reader.getServerSpecificError(s.getHostPort()))
            .collect(Collectors.toList());
    return new DefaultDetailedErrorStatus(
            serverErrors,
            this, clusterName);
  }

  /**
   * Example: BACKUP_TIMEOUT is only in BACKUP_FAILED's list, so BACKUP_FAILED is returned.
   * INVALID_STATE maps to SERVER_ERROR through its own list, and any result found in no list, null
   * included, also falls back to SERVER_ERROR.
   */
  public static DetailedErrorCode mapToDetailedErrorCode(BackupExecutionResult diagExecutionResult) {
    return Stream.of(BackupErrorCode.values())
            .filter(x -> x.contains(diagExecutionResult))
            .findAny()
            .orElse(SERVER_ERROR);
  }
}
