package com.symelia.security.client;

import com.tc.classloader.OverrideService;
import com.tc.net.core.BufferManagerFactory;
import com.tc.net.core.ClearTextBufferManagerFactory;
import com.tc.object.ClientBuilder;
import com.tc.object.ClientBuilderFactory;
import com.symelia.security.TerracottaSecurityManager;
import com.symelia.security.authentication.ClientAuthenticationBufferManagerFactory;
import com.symelia.security.ssl.SSLBufferManagerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

/**
 * Enterprise override of the standard client builder factory, creating
 * client builders whose connections can use SSL and client authentication.
 */
@OverrideService("com.tc.object.StandardClientBuilderFactory")
public class EnterpriseStandardClientBuilderFactory implements ClientBuilderFactory {
  @Override
  public ClientBuilder create(Properties connectionProperties) {
    // Uses get rather than getProperty: the value must be a ClientBuilderType object, so a string
    // such as its name is rejected below.
    Object clientBuilderTypeValue = connectionProperties.get("client.builder.type");
    if (clientBuilderTypeValue instanceof ClientBuilderType) {
      ClientBuilderType connectionType = (ClientBuilderType)clientBuilderTypeValue;
      switch (connectionType) {
        case TERRACOTTA:
          return new EnterpriseStandardClientBuilder(connectionProperties, createBufferManagerFactory(connectionProperties));
        case DIAGNOSTIC:
          return new EnterpriseDiagnosticClientBuilder(connectionProperties, createBufferManagerFactory(connectionProperties));
        default:
          // Reached only for a ClientBuilderType constant with no case above; add a case when
          // adding a constant.
          throw new AssertionError("Unexpected ClientBuilderType: " + connectionType);
      }
    } else {
      throw new IllegalArgumentException("Received invalid value '" + clientBuilderTypeValue + "' for property 'client.builder.type'. Valid client builder types are: " + Arrays.toString(ClientBuilderType.values()));
    }
  }

  /**
   * Creates a BufferManagerFactory for a Client according to supplied properties.
   * Takes security.root.directory value to configure the security settings, if not
   * specified a clear-text factory will be returned.
   *
   * @param properties the properties to be applied to the client
   * @return a BufferManagerFactory matching the supplied properties.
   */
  BufferManagerFactory createBufferManagerFactory(Properties properties) {
    String secureDirProperty = properties.getProperty("security.root.directory");
    // Clear text is the default when no security root directory is set.
    BufferManagerFactory bufferManagerFactory = new ClearTextBufferManagerFactory();
    if (null != secureDirProperty) {
      Path securityRootDirectory = Paths.get(secureDirProperty);
      TerracottaSecurityManager terracottaSecurityManager = new ClientTerracottaSecurityManagerBuilder(securityRootDirectory).build();
      // Order matters: SSL replaces clear text first, then authentication wraps whichever factory
      // was chosen, so with both enabled it wraps the SSL factory.
      if (terracottaSecurityManager.isSslEnabled()) {
        bufferManagerFactory = new SSLBufferManagerFactory(terracottaSecurityManager);
      }
      if (terracottaSecurityManager.hasPasswordToPresent()) {
        bufferManagerFactory = new ClientAuthenticationBufferManagerFactory(terracottaSecurityManager, bufferManagerFactory);
      }
    }
    return bufferManagerFactory;
  }
}
