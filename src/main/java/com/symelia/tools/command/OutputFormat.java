/*
 * The two ways a command can render its output: tabular or JSON.
 */
package com.symelia.tools.command;

public enum OutputFormat {
  TABULAR,
  JSON,
}
