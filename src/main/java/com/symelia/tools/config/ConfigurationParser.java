/*
 * Contract for building a Cluster from configs or servers given as varargs.
 */
package com.symelia.tools.config;

public interface ConfigurationParser {
    Cluster parseConfigurations(String ... cfgsOrServers);
}
