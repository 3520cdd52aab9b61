/*
 * Holds one stripe of the cluster as its index and its servers, plus the Config type and value
 * pairs that config extractors read for stripes.
 */
package com.symelia.tools.config;

import java.util.List;

public class Stripe {
  private final int index;
  private final List<Server> servers;

  public Stripe(int index, List<Server> servers) {
    this.index = index;
    this.servers = servers;
  }

  public int getIndex() {
    return index;
  }

  public List<Server> getServers() {
    return servers;
  }

  /**
   * Lists the kinds of value a Config can carry; PLATFORM_PERSISTENCE is the only one.
   */
  public enum ConfigType {
    PLATFORM_PERSISTENCE
  }

  /**
   * One configured value of a stripe, as a config extractor found it.
   */
  public static class Config {
    /**
     * Says which kind of configuration the value belongs to, as set by the extractor that created
     * it.
     */
    private final ConfigType type;
    private final String value;

    public Config(ConfigType type, String value) {
      this.type = type;
      this.value = value;
    }

    public ConfigType getType() {
      return type;
    }

    public String getValue() {
      return value;
    }
  }
}
