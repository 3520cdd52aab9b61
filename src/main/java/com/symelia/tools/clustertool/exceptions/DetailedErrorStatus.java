/*
 * Pairs an overall error code with a list of per-server errors, and turns a status plus a message
 * into text for exception messages or log warnings.
 */
package com.symelia.tools.clustertool.exceptions;

import com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode;

import java.util.List;

import org.slf4j.Logger;

public interface DetailedErrorStatus {

  String ERROR_STRING_FORMAT = "%s.%n%s.%n%s";

  /**
   * Uses SLF4J placeholders and has only two parts, so warnings omit the closing sentence.
   */
  String ERROR_LOG_FORMAT = "{}." + System.lineSeparator() + "{}.";

  public DetailedErrorCode getOverallStatusCode();

  public List<ServerError> getServerSpecificError();

  public static String formatMessage(StatusCode statusCode, DetailedErrorStatus status, String message) {
    // Puts the status text, the message and a closing sentence on three lines, e.g.
    // PARTIAL_FAILURE ends "Command completed with errors.", any other code "Command failed.".
    return String.format(ERROR_STRING_FORMAT, status, message, statusCode == StatusCode.PARTIAL_FAILURE ? "Command completed with errors." : "Command failed.");
  }

  public static void warnMessage(Logger logger, DetailedErrorStatus status, String message) {
    logger.warn(ERROR_LOG_FORMAT, status, message);
  }

}
