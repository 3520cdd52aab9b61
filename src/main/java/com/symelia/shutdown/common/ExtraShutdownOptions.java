/*
 * Holds immutable shutdown options: the immediate, force and restart flags plus an optional target
 * node with a state hint. The options are built through chained builders and written out by
 * toString as a flag string whose spaces are replaced by a delimiter. Each builder method returns
 * a new builder rather than changing the current one. build calls buildInternal, which the partial
 * builder overrides to add the node name and hint. delimitedToSpace turns a received delimited
 * string back into space-separated flags.
 */
package com.symelia.shutdown.common;

public class ExtraShutdownOptions {
  /**
   * Replaces every space in the toString output, so the flag string contains no spaces;
   * delimitedToSpace reverses it.
   */
  private static final String DELIMITER = ":-:";
  private final boolean immediate;
  private final boolean restart;
  private final boolean force;
  private final String nodeName;
  private final StateHint stateHint;

  private ExtraShutdownOptions(boolean immediate, boolean force, boolean restart, String nodeName, StateHint stateHint) {
    this.immediate = immediate;
    this.restart = restart;
    this.force = force;
    this.nodeName = nodeName;
    // Without a node name a hint means nothing, so it is forced to EITHER and toString never emits
    // -p or -a.
    if (nodeName == null) {
      this.stateHint = StateHint.EITHER;
    } else {
      this.stateHint = stateHint;
    }
  }

  public boolean isForce() {
    return force;
  }

  public boolean isImmediate() {
    return immediate;
  }

  public boolean isRestart() {
    return restart;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (restart) {
      sb.append("-r ");
    }

    // Force wins over immediate, and forcedShutdown sets both, so a forced request prints only -f,
    // never -i as well.
    if (force) {
      sb.append("-f ");
    } else if (immediate) {
      sb.append("-i ");
    }

    if (nodeName != null) {
      sb.append("-n ").append(nodeName).append(" ");
      if (stateHint.equals(StateHint.PASSIVE)) {
        sb.append("-p ");
      } else if (stateHint.equals(StateHint.ACTIVE)) {
        sb.append("-a ");
      }
    }
    // Example: restart, forced, node n1 and a passive hint give "-r -f -n n1 -p ", which is
    // trimmed and becomes -r:-:-f:-:-n:-:n1:-:-p; any space inside the node name is replaced too.
    return sb.toString().trim().replace(" ", ExtraShutdownOptions.DELIMITER);
  }

  /**
   * Undoes the delimiting from toString, for example -r:-:-i becomes -r -i.
   */
  public static String delimitedToSpace(String receivedOptions) {
    return receivedOptions.replace(ExtraShutdownOptions.DELIMITER, " ");
  }

  public static ExtraShutdownOptionsBuilder builder() {
    return new ExtraShutdownOptionsBuilder();
  }

  /**
   * Starts a partial builder that copies the flags of the existing options, with the given node
   * and the EITHER hint.
   */
  public static ExtraPartialShutdownOptionsBuilder partialShutdownBuilder(ExtraShutdownOptions existingOptions, String nodeName) {
    return new ExtraPartialShutdownOptionsBuilder(existingOptions, nodeName);
  }

  /**
   * Immutable builder: each method returns a fresh instance with one flag changed, so earlier
   * builders stay as they were.
   */
  public static class ExtraShutdownOptionsBuilder {
    private final boolean immediate;
    private final boolean force;
    private final boolean restart;

    private ExtraShutdownOptionsBuilder() {
      this.immediate = false;
      this.force = false;
      this.restart = false;
    }

    private ExtraShutdownOptionsBuilder(ExtraShutdownOptionsBuilder original) {
      this.immediate = original.immediate;
      this.force = original.force;
      this.restart = original.restart;
    }

    private ExtraShutdownOptionsBuilder(ExtraShutdownOptions original) {
      this.immediate = original.immediate;
      this.force = original.force;
      this.restart = original.restart;
    }

    private ExtraShutdownOptionsBuilder(boolean immediate, boolean force, boolean restart) {
      this.immediate = immediate;
      this.force = force;
      this.restart = restart;
    }

    /**
     * The flag methods return a plain ExtraShutdownOptionsBuilder even when called on a partial
     * builder, so set the flags before partial(...) to keep the node name and hint.
     */
    public ExtraShutdownOptionsBuilder immediateShutdown() {
      return new ExtraShutdownOptionsBuilder(true, this.force, this.restart);
    }

    public ExtraShutdownOptionsBuilder forcedShutdown() {
      return new ExtraShutdownOptionsBuilder(true, true, this.restart);
    }

    public ExtraShutdownOptionsBuilder doRestart() {
      return new ExtraShutdownOptionsBuilder(this.immediate, this.force, true);
    }

    public ExtraPartialShutdownOptionsBuilder partial(String nodeName) {
      return new ExtraPartialShutdownOptionsBuilder(this, nodeName, StateHint.EITHER);
    }

    public ExtraShutdownOptions build() {
      return buildInternal(immediate, force, restart);
    }

    /**
     * The partial builder overrides this hook; the base version builds options with no node name.
     */
    protected ExtraShutdownOptions buildInternal(boolean immediate, boolean force, boolean restart) {
      return new ExtraShutdownOptions(immediate, force, restart, null, StateHint.EITHER);
    }
  }

  /**
   * Adds a target node and a state hint; passiveHint and activeHint each replace the hint, so the
   * last call wins.
   */
  public static final class ExtraPartialShutdownOptionsBuilder extends ExtraShutdownOptionsBuilder {
    private final String nodeName;
    private final StateHint stateHint;

    private ExtraPartialShutdownOptionsBuilder(ExtraShutdownOptionsBuilder original, String nodeName, StateHint stateHint) {
      super(original);
      this.nodeName = nodeName;
      this.stateHint = stateHint;
    }

    private ExtraPartialShutdownOptionsBuilder(ExtraShutdownOptions original, String nodeName) {
      super(original);
      this.nodeName = nodeName;
      this.stateHint = StateHint.EITHER;
    }

    public ExtraPartialShutdownOptionsBuilder passiveHint() {
      return new ExtraPartialShutdownOptionsBuilder(this, nodeName, StateHint.PASSIVE);
    }

    public ExtraPartialShutdownOptionsBuilder activeHint() {
      return new ExtraPartialShutdownOptionsBuilder(this, nodeName, StateHint.ACTIVE);
    }

    @Override
    protected ExtraShutdownOptions buildInternal(boolean immediate, boolean force, boolean restart) {
      return new ExtraShutdownOptions(immediate, force, restart, this.nodeName, this.stateHint);
    }
  }
}
