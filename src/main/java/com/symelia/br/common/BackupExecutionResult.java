package com.symelia.br.common;

/**
 * Outcome of a failed backup step on a server.
 */
public enum BackupExecutionResult {
  PREPARE_TIMEOUT,
  SNAPSHOT_FAILED,
  BACKUP_FAILURE,
  BACKUP_TIMEOUT,
  EXTERNAL_ABORT,
  INVALID_STATE
}
