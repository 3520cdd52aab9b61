/*
 * Looks up a diagnostic entity by socket address and entity name; overloads add a password
 * supplier and connection properties, and each returns DefaultDiagnosticManager's
 * ConnectionCloseableDiagnosticsEntity type.
 */
package com.symelia.tools.clustertool.managers;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.function.Supplier;

public interface DiagnosticManager {

  DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity getEntity(InetSocketAddress connectionUri, String entityName);

  DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity getEntity(InetSocketAddress connectionUri, String entityName, Supplier<String> passwordSupplier);

  DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity getEntity(InetSocketAddress connectionUri, String entityName, Supplier<String> passwordSupplier, Properties properties);
}
