/*
 * Static checks that security configuration paths exist, have the right kind and carry the right
 * permissions; each throws SecurityConfigurationException with the caller's message on failure.
 * getPath chains these checks to validate a file inside a subdirectory of the security root.
 * readableDirectory and readableFile return false for an absent path but still throw for a wrong
 * type or missing read permission. The permission messages name the user taken from the user.name
 * system property.
 */
package com.symelia.security;

import com.symelia.security.exception.SecurityConfigurationException;

import java.io.IOError;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public class FileUtils {

  /**
   * Both templates take the path and then the user.name value, which is formatted as null when the
   * property is unset.
   */
  private static final String NO_READ_PERMISSION_ERROR_MESSAGE = "%s is not readable by this process. Probable user is: %s, which was read from the Java system property 'user.name'. Please keep in mind that this property may have been updated by another process and may not reflect the actual user for this process.";
  private static final String NO_WRITE_PERMISSION_ERROR_MESSAGE = "%s is not writable by this process. Probable user is: %s, which was read from the Java system property 'user.name'. Please keep in mind that this property may have been updated by another process and may not reflect the actual user for this process.";

  public static void ensureExists(Path path, String errorMessage) {
    if (!Files.exists(path)) {
      throw new SecurityConfigurationException(errorMessage);
    }
  }

  public static void ensureRegularFile(Path path, String errorMessage) {
    if (!Files.isRegularFile(path)) {
      throw new SecurityConfigurationException(errorMessage);
    }
  }

  /**
   * Passes for anything that is not a regular file, including a missing path, so callers check
   * existence first, as getSubDirectory and readableDirectory do.
   */
  public static void ensureDirectory(Path path, String errorMessage) {
    if (Files.isRegularFile(path)) {
      throw new SecurityConfigurationException(errorMessage);
    }
  }

  public static void ensureReadable(Path path, String errorMessage) {
    if (!path.toFile().canRead()) {
      throw new SecurityConfigurationException(errorMessage);
    }
  }

  public static void ensureWritable(Path path, String errorMessage) {
    if (!Files.isWritable(path)) {
      throw new SecurityConfigurationException(errorMessage);
    }
  }

  public static Path asAbsoluteIfPossible(Path path) {
    return asAbsoluteIfPossible(path, null);
  }

  /**
   * If toAbsolutePath throws an IOError, the input path is returned unchanged. With a null
   * consumer the error is dropped without trace.
   */
  public static Path asAbsoluteIfPossible(Path path, Consumer<IOError> errorConsumer) {
    Path result = path;
    try {
      result = path.toAbsolutePath();
    } catch (IOError e) {
      if (errorConsumer != null) {
        errorConsumer.accept(e);
      }
    }
    return result;
  }

  /**
   * The subdirectory is checked first, then the file, each in the order exists, regular file or
   * directory, readable, so the first failing step decides the message. For example, root /sec,
   * subdirectory a and file b yield /sec/a/b only if all six checks pass.
   */
  public static Path getPath(Path securityRootDirectory, String subDirectoryName, String filename) {
    Path subDirectoryPath = getSubDirectory(securityRootDirectory, subDirectoryName);
    Path filePath = subDirectoryPath.resolve(filename);
    ensureExists(filePath, String.format("%s does not exist in the %s directory under the security root directory %s", filename, subDirectoryName, securityRootDirectory));
    ensureRegularFile(filePath, String.format("%s exists in the %s directory under the security root directory %s, but it is not a file", filename, subDirectoryName, securityRootDirectory));
    ensureReadable(filePath, String.format("The file %s in the %s directory under the security root directory %s", filename, subDirectoryName, getNoReadPermissionError(securityRootDirectory)));
    return filePath;
  }

  private static Path getSubDirectory(Path securityRootDirectory, String subDirectoryName) {
    Path subDirectoryPath = securityRootDirectory.resolve(subDirectoryName);
    ensureExists(subDirectoryPath, String.format("%s directory doesn't exist in configured security root directory %s", subDirectoryName, securityRootDirectory));
    ensureDirectory(subDirectoryPath, String.format("%s exists but it is not a directory in configured security root directory %s", subDirectoryName, securityRootDirectory));
    ensureReadable(subDirectoryPath, String.format("%s directory in the configured security root directory %s", subDirectoryPath, getNoReadPermissionError(securityRootDirectory)));
    return subDirectoryPath;
  }

  /**
   * The read-permission text begins with the path, so callers put words such as "The file" in
   * front of it to form a sentence.
   */
  public static String getNoReadPermissionError(Path path) {
    return String.format(NO_READ_PERMISSION_ERROR_MESSAGE, path, System.getProperty("user.name"));
  }

  public static String getNoWritePermissionError(Path path) {
    return String.format(NO_WRITE_PERMISSION_ERROR_MESSAGE, path, System.getProperty("user.name"));
  }

  /**
   * Three outcomes: false when the path is missing, an exception when it exists but is a regular
   * file or unreadable, and true otherwise.
   */
  public static boolean readableDirectory(Path directory) {
    if(!Files.exists(directory)) {
      return false;
    }

    ensureDirectory(directory, String.format("Expected %s to be a directory, but it is not", directory));
    ensureReadable(directory, "The directory " + getNoReadPermissionError(directory));
    return true;
  }

  public static boolean readableFile(Path file) {
    if(!Files.exists(file)) {
      return false;
    }

    ensureRegularFile(file, String.format("Expected %s to be a file, but it is not", file));
    ensureReadable(file, "The file " + getNoReadPermissionError(file));
    return true;
  }
}
