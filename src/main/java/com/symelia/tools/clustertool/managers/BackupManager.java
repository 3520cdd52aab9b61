/*
 * Declares the contract for backing up a named set of locked servers.
 */
package com.symelia.tools.clustertool.managers;

import java.util.List;

public interface BackupManager {
  void backup(String backupName, List<String> lockedForBackupServers);
}
