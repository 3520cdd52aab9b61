/*
 * Checks that EnterpriseStandardClientBuilderFactory picks the builder class from the
 * client.builder.type property and the buffer manager factory from the security root directory.
 * One Properties object is changed between calls, so each step depends on what the earlier steps
 * left in it.
 */
package com.symelia.security.client;

import com.symelia.security.SecurityRoots;
import com.symelia.security.authentication.ClientAuthenticationBufferManagerFactory;
import com.symelia.security.ssl.SSLBufferManagerFactory;
import com.tc.net.core.ClearTextBufferManagerFactory;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EnterpriseStandardClientBuilderFactoryTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void createsTheBuilderOfTheGivenTypeWithTheSecuredFactory() throws Exception {
    EnterpriseStandardClientBuilderFactory factory = new EnterpriseStandardClientBuilderFactory();
    Properties properties = new Properties();
    properties.setProperty("security.root.directory", SecurityRoots.root(folder.newFolder().toPath(), true, "client1", null).toString());

    // The type is stored as the enum value itself with put, because setProperty only accepts
    // strings.
    properties.put("client.builder.type", ClientBuilderType.TERRACOTTA);
    EnterpriseStandardClientBuilder standard = (EnterpriseStandardClientBuilder) factory.create(properties);
    assertTrue(standard.getBufferManagerFactory() instanceof SSLBufferManagerFactory);

    // Credentials without TLS give the authentication buffer manager factory.
    properties.setProperty("security.root.directory", SecurityRoots.root(folder.newFolder().toPath(), false, null, "username=alice\npassword=secret\n").toString());
    properties.put("client.builder.type", ClientBuilderType.DIAGNOSTIC);
    EnterpriseDiagnosticClientBuilder diagnostic = (EnterpriseDiagnosticClientBuilder) factory.create(properties);
    assertTrue(diagnostic.getBufferManagerFactory() instanceof ClientAuthenticationBufferManagerFactory);

    // Without a security root directory, the standard builder gets the clear text factory.
    properties.remove("security.root.directory");
    properties.put("client.builder.type", ClientBuilderType.TERRACOTTA);
    assertTrue(((EnterpriseStandardClientBuilder) factory.create(properties)).getBufferManagerFactory() instanceof ClearTextBufferManagerFactory);

    // The same type given as the string TERRACOTTA is refused with IllegalArgumentException, so
    // the property must hold a ClientBuilderType value.
    properties.setProperty("client.builder.type", "TERRACOTTA");
    try {
      factory.create(properties);
      fail("a type given as text was taken");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Received invalid value 'TERRACOTTA' for property 'client.builder.type'"));
    }
  }
}
