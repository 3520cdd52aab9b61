/*
 * Chooses the buffer manager factory for client connections from the "security.root.directory"
 * property. Without the property the default factory is returned unchanged. With it, a client
 * security manager is built, which may throw SecurityConfigurationException. The SSL factory
 * replaces the default when SSL is enabled, and the authentication factory then wraps whichever
 * factory resulted.
 */
package com.symelia.security.client;

import com.tc.net.core.BufferManagerFactory;
import com.tc.net.core.BufferManagerFactorySupplier;
import com.tc.net.core.DefaultBufferManagerFactory;
import com.symelia.security.TerracottaSecurityManager;
import com.symelia.security.authentication.ClientAuthenticationBufferManagerFactory;
import com.symelia.security.ssl.SSLBufferManagerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class EnterpriseBufferManagerFactorySupplier implements BufferManagerFactorySupplier {

  @Override
  public BufferManagerFactory createBufferManagerFactory(Properties properties) {
    String secureDirProperty = properties.getProperty("security.root.directory");
    BufferManagerFactory bufferManagerFactory = DefaultBufferManagerFactory.getBufferManagerFactory();
    if (secureDirProperty != null) {
      Path securityRootDirectory = Paths.get(secureDirProperty);
      TerracottaSecurityManager terracottaSecurityManager = new ClientTerracottaSecurityManagerBuilder(securityRootDirectory).build();
      if (terracottaSecurityManager.isSslEnabled()) {
        bufferManagerFactory = new SSLBufferManagerFactory(terracottaSecurityManager);
      }
      // Must run after the SSL step so authentication decorates the SSL factory when both apply.
      if (terracottaSecurityManager.hasPasswordToPresent()) {
        bufferManagerFactory = new ClientAuthenticationBufferManagerFactory(terracottaSecurityManager, bufferManagerFactory);
      }
    }
    return bufferManagerFactory;
  }
}
