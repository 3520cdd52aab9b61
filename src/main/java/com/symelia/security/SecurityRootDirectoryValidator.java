/*
 * Checks the layout of a security root directory and fails with SecurityConfigurationException
 * when it does not fit the setup it implies. validate() first resolves the expected paths into
 * instance fields, then discovers which of them exist and are readable, and fails at once if the
 * root itself is missing. It walks the whole tree and reports unexpected entries through the
 * output consumer as warnings only. It then asks the configuration factory for a configuration
 * built from the discovered structure and looks up the required elements in a static table. After
 * the adjuster has had its say, it compares every element and throws on the first difference. The
 * path fields are shared mutable state, so discovery and the stray-entry check only work after
 * resolvePaths has run.
 */
package com.symelia.security;

import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.authentication.AuthorizationScheme;
import com.symelia.security.exception.SecurityConfigurationException;
import com.symelia.security.ssl.CertificateFinder;
import com.symelia.security.ssl.CommonNameValidator;
import com.symelia.security.ssl.IdentityCertificates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static com.symelia.security.config.SecurityConfigurationDefaults.ACCESS_CONTROL_DIRECTORY;
import static com.symelia.security.config.SecurityConfigurationDefaults.CREDENTIALS_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.IDENTITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.LDAP_PROPERTIES_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.TRUSTED_AUTHORITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.USERS_XML_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.WHITELIST_FILE_NAME;

/**
 * Inspects the security root directory to deduce its configuration and validate its structure against the expected one
 */
public class SecurityRootDirectoryValidator {
  /**
   * Table from each supported configuration to the elements it requires, filled once in the static
   * initializer and not modified afterwards in this class; lookups use the configuration returned
   * by the factory, so matching depends on that type's equals and hashCode.
   */
  @SuppressWarnings("deprecation")
  private static final Map<SecurityRootDirectoryConfiguration, ExpectedSecurityRootDirectoryStructure> EXPECTED_CONFIGURATIONS = new HashMap<>();

  static {
    // Client entries: CERTIFICATE authentication needs trusted authority and identity
    // certificates, while FILE authentication needs a credentials file, plus trusted authority
    // certificates only when SSL is on.
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.client().withSsl().withAuthenticationScheme(AuthenticationScheme.CERTIFICATE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.client().withSsl().withAuthenticationScheme(AuthenticationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withCredentialsFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.client().withAuthenticationScheme(AuthenticationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withCredentialsFile().build());

    // Browser entries with SSL all need trusted authority and identity certificates; FILE
    // authentication adds the users XML file whatever the authorization, and LDAP authentication
    // adds the LDAP properties file, plus users XML only when authorization is FILE.
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withSsl().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withSsl().withAuthenticationScheme(AuthenticationScheme.FILE).withAuthorizationScheme(AuthorizationScheme.AUTHENTICATED).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().withUsersXmlFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withSsl().withAuthenticationScheme(AuthenticationScheme.FILE).withAuthorizationScheme(AuthorizationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().withUsersXmlFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withSsl().withAuthenticationScheme(AuthenticationScheme.LDAP).withAuthorizationScheme(AuthorizationScheme.AUTHENTICATED).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().withLdapPropertiesFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withSsl().withAuthenticationScheme(AuthenticationScheme.LDAP).withAuthorizationScheme(AuthorizationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().withUsersXmlFile().withLdapPropertiesFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withSsl().withAuthenticationScheme(AuthenticationScheme.LDAP).withAuthorizationScheme(AuthorizationScheme.LDAP).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().withLdapPropertiesFile().build());

    // The same browser rules without SSL, so the certificate requirements drop out and only the
    // access control files remain.
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withAuthenticationScheme(AuthenticationScheme.FILE).withAuthorizationScheme(AuthorizationScheme.AUTHENTICATED).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withUsersXmlFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withAuthenticationScheme(AuthenticationScheme.FILE).withAuthorizationScheme(AuthorizationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withUsersXmlFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withAuthenticationScheme(AuthenticationScheme.LDAP).withAuthorizationScheme(AuthorizationScheme.AUTHENTICATED).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withLdapPropertiesFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withAuthenticationScheme(AuthenticationScheme.LDAP).withAuthorizationScheme(AuthorizationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withUsersXmlFile().withLdapPropertiesFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.tmsBrowser().withAuthenticationScheme(AuthenticationScheme.LDAP).withAuthorizationScheme(AuthorizationScheme.LDAP).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withLdapPropertiesFile().build());

    // Server entries: with SSL, CERTIFICATE authentication needs only the two kinds of
    // certificate, while FILE and LDAP also need the credentials file plus users XML or LDAP
    // properties respectively; without SSL only the credentials file and that access control file
    // are needed.
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withSsl().withAuthenticationScheme(AuthenticationScheme.CERTIFICATE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withSsl().withAuthenticationScheme(AuthenticationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withCredentialsFile().withIdentityCertificate().withUsersXmlFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withSsl().withAuthenticationScheme(AuthenticationScheme.LDAP).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withCredentialsFile().withIdentityCertificate().withLdapPropertiesFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withAuthenticationScheme(AuthenticationScheme.FILE).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withCredentialsFile().withUsersXmlFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withAuthenticationScheme(AuthenticationScheme.LDAP).build(), new ExpectedSecurityRootDirectoryStructureBuilder().withCredentialsFile().withLdapPropertiesFile().build());

    // Whitelist variants repeat the five server entries above, adding only the whitelist file
    // requirement.
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withSsl().withAuthenticationScheme(AuthenticationScheme.CERTIFICATE).withWhitelist().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withIdentityCertificate().withWhitelistFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withSsl().withAuthenticationScheme(AuthenticationScheme.FILE).withWhitelist().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withCredentialsFile().withIdentityCertificate().withUsersXmlFile().withWhitelistFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withSsl().withAuthenticationScheme(AuthenticationScheme.LDAP).withWhitelist().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withTrustedAuthorityCertificate().withCredentialsFile().withIdentityCertificate().withLdapPropertiesFile().withWhitelistFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withAuthenticationScheme(AuthenticationScheme.FILE).withWhitelist().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withCredentialsFile().withUsersXmlFile().withWhitelistFile().build());
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withAuthenticationScheme(AuthenticationScheme.LDAP).withWhitelist().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withCredentialsFile().withLdapPropertiesFile().withWhitelistFile().build());
    //Whitelist only security dir
    EXPECTED_CONFIGURATIONS.put(SecurityRootDirectoryConfigurationBuilder.server().withWhitelist().build(), new ExpectedSecurityRootDirectoryStructureBuilder().withWhitelistFile().build());
  }

  private final Path securityRootDirectory;
  private final CommonNameValidator validator;
  private final SecurityRootDirectoryConfigurationFactory configurationFactory;
  /**
   * Applied to the expected structure taken from the table, just before matching.
   */
  private final ExpectedStructureAdjuster expectedStructureAdjuster;
  /**
   * Receives the warnings about unexpected entries; these never stop validation.
   */
  private final Consumer<String> output;

  /**
   * Filled by resolvePaths at the start of each validate call and null before that.
   */
  private Path trustedAuthorityDirectory;
  private Path identityDirectory;
  private Path credentialsFile;
  private Path whitelistFile;
  private Path accessControlDirectory;
  private Path usersXmlFile;
  private Path ldapPropertiesFile;

  public SecurityRootDirectoryValidator(Path securityRootDirectory,
                                        CommonNameValidator validator,
                                        SecurityRootDirectoryConfigurationFactory configurationFactory, Consumer<String> output) {
    // Passes an adjuster that returns its argument, so the table entry is matched unchanged.
    this(securityRootDirectory, validator, configurationFactory, es -> es, output);
  }

  public SecurityRootDirectoryValidator(Path securityRootDirectory,
                                        CommonNameValidator validator,
                                        SecurityRootDirectoryConfigurationFactory configurationFactory,
                                        ExpectedStructureAdjuster expectedStructureAdjuster,
                                        Consumer<String> output) {
    this.securityRootDirectory = securityRootDirectory;
    this.validator = validator;
    this.configurationFactory = configurationFactory;
    this.expectedStructureAdjuster = expectedStructureAdjuster;
    this.output = output;
  }

  private void resolvePaths(Path securityRootDirectory) {
    // Paths are only computed here; whether each one exists is decided later in discoverStructure.
    SecurityRootDirectoryResolver resolver = new SecurityRootDirectoryResolver(securityRootDirectory);
    this.trustedAuthorityDirectory = resolver.resolveTrustedAuthorityDirectory();
    this.identityDirectory = resolver.resolveIdentityDirectory();
    this.credentialsFile = resolver.resolveCredentialsFile();
    this.accessControlDirectory = resolver.resolveAccessControlDirectory();
    this.usersXmlFile = resolver.resolveUsersXmlFile();
    this.ldapPropertiesFile = resolver.resolveLdapPropertiesFile();
    this.whitelistFile = resolver.resolveWhitelistFile();
  }

  public SecurityRootDirectoryStructure validate() {
    // Must come first, because discovery, the stray-entry check and the mismatch messages all read
    // the path fields it sets.
    resolvePaths(securityRootDirectory);
    SecurityRootDirectoryStructure structure = discoverStructure();
    // A missing or unreadable root fails here, before Files.walk, which would otherwise throw an
    // IOException and be reported with the less specific "unable to examine" message.
    if (!structure.exists()) {
      throw new SecurityConfigurationException(String.format("Configured security root directory %s does not exist", securityRootDirectory));
    }

    // Entries that are not expected are only reported, so a directory with extra files still
    // passes as long as the required elements match.
    checkIfAllPathsThatExistAreAllowed(structure);

    // The factory receives the discovered structure, and the configuration it returns is the key
    // that selects the expected structure from the table.
    SecurityRootDirectoryConfiguration configuration = configurationFactory.create(structure);
    ExpectedSecurityRootDirectoryStructure expectedStructure = EXPECTED_CONFIGURATIONS.get(configuration);
    // A configuration that has no table entry is treated as an internal error and thrown as
    // AssertionError rather than as a configuration problem.
    if (expectedStructure == null) {
      throw new AssertionError("No match found for the security root directory configuration: " + configuration);
    }
    expectedStructure = expectedStructureAdjuster.apply(expectedStructure);

    // Throws on the first element that differs; otherwise the discovered structure is returned so
    // the caller can use, for example, its latest identity certificate.
    match(structure, expectedStructure, configuration);

    return structure;
  }

  /**
   * Discovers the entire structure of the configured security root directory.
   *
   * @return the structure of the configured security root directory
   */
  private SecurityRootDirectoryStructure discoverStructure() {
    // Every result starts as false, empty or null, so when the root is not readable the returned
    // structure carries only exists = false.
    boolean exists = FileUtils.readableDirectory(securityRootDirectory);
    boolean hasTrustedAuthorityDirectory = false;
    Set<Path> trustedAuthorityCertificates = new HashSet<>();
    boolean hasIdentityDirectory = false;
    boolean hasCredentialsFile = false;
    Set<Path> identityCertificatePaths = new HashSet<>();
    Path latestIdentityCertificatePath = null;
    String latestIdentityCertificateCommonName = null;
    boolean hasAccessControlDirectory = false;
    boolean hasUsersXmlFile = false;
    boolean hasLdapPropertiesFile = false;
    boolean hasWhitelistFile = false;

    // Each item is checked only under a readable parent: certificates and the credentials file
    // under the identity directory, and the access control files under their directory.
    if (exists) {
      hasTrustedAuthorityDirectory = FileUtils.readableDirectory(trustedAuthorityDirectory);
      if (hasTrustedAuthorityDirectory) {
        // Certificate paths are collected only from a readable directory; otherwise the set stays
        // empty, which makes hasTrustedAuthorityCertificate false.
        trustedAuthorityCertificates = CertificateFinder.getTrustedAuthorityCertificatePaths(trustedAuthorityDirectory);
      }

      hasIdentityDirectory = FileUtils.readableDirectory(identityDirectory);
      if (hasIdentityDirectory) {
        // Checked only under a readable identity directory, so a credentials file whose directory
        // cannot be read counts as absent.
        hasCredentialsFile = FileUtils.readableFile(credentialsFile);
        // The validator is passed to the search, and the path set, latest path and latest common
        // name all come from this one result.
        IdentityCertificates identityCertificates = CertificateFinder.getIdentityCertificates(identityDirectory, this.validator);
        identityCertificatePaths = identityCertificates.getIdentityCertificatePaths();
        latestIdentityCertificatePath = identityCertificates.getLatestIdentityCertificatePath();
        latestIdentityCertificateCommonName = identityCertificates.getLatestIdentityCertificateCommonName();
      }

      hasAccessControlDirectory = FileUtils.readableDirectory(accessControlDirectory);
      if (hasAccessControlDirectory) {
        hasUsersXmlFile = FileUtils.readableFile(usersXmlFile);
        hasLdapPropertiesFile = FileUtils.readableFile(ldapPropertiesFile);
      }
      // Guarded only by the root check, not by any subdirectory flag, so a whitelist file is
      // detected even when no other directory exists.
      hasWhitelistFile = FileUtils.readableFile(whitelistFile);
    }

    return new SecurityRootDirectoryStructure(
        exists,
        hasTrustedAuthorityDirectory,
        trustedAuthorityCertificates,
        hasIdentityDirectory,
        hasCredentialsFile,
        identityCertificatePaths,
        latestIdentityCertificatePath,
        latestIdentityCertificateCommonName,
        hasAccessControlDirectory,
        hasUsersXmlFile,
        hasLdapPropertiesFile, hasWhitelistFile);
  }

  private void checkIfAllPathsThatExistAreAllowed(SecurityRootDirectoryStructure structure) {
    // Allowed entries are the root, the seven resolved paths and the discovered certificate files;
    // everything else the walk finds is warned about, one message per path.
    Set<Path> validPaths = new HashSet<>();
    validPaths.add(securityRootDirectory);
    validPaths.add(trustedAuthorityDirectory);
    validPaths.add(identityDirectory);
    validPaths.add(credentialsFile);
    validPaths.add(whitelistFile);
    validPaths.add(accessControlDirectory);
    validPaths.add(usersXmlFile);
    validPaths.add(ldapPropertiesFile);

    // Files.walk visits the root and every descendant at any depth, and try-with-resources closes
    // the stream; for example, a stray file x.txt directly under the root produces "Did not expect
    // 'x.txt' under the security root directory <root>".
    try (Stream<Path> pathStream = Files.walk(securityRootDirectory)) {
      pathStream.forEach(path -> {
        if (!isValidPath(path, validPaths, structure)) {
          output.accept(String.format("Did not expect '%s' under the security root directory %s", securityRootDirectory.relativize(path), securityRootDirectory));
        }
      });
    } catch (IOException e) {
      // An I/O failure while opening the walk aborts validation with a message that names the
      // root.
      throw new SecurityConfigurationException(String.format("Unable to examine the structure of security root directory %s", securityRootDirectory));
    }
  }

  /**
   * Matches by Path equality, so certificate files under an unreadable directory, whose sets stay
   * empty, are reported as unexpected.
   */
  private boolean isValidPath(Path path, Set<Path> validPaths, SecurityRootDirectoryStructure structure) {
    return validPaths.contains(path)
        || structure.getTrustedAuthorityCertificates().contains(path)
        || structure.getIdentityCertificatePaths().contains(path);
  }

  /**
   * Checks each element in a fixed order, each directory before its contents, so a missing
   * directory is reported instead of the files inside it; a present but unexpected element fails
   * just like a missing required one.
   */
  private void match(SecurityRootDirectoryStructure structure, ExpectedSecurityRootDirectoryStructure expectedStructure, SecurityRootDirectoryConfiguration configuration) {
    checkMatch(structure.hasTrustedAuthorityDirectory(), expectedStructure.hasTrustedAuthorityDirectory(), configuration,
        "%s directory in the security root directory %s", TRUSTED_AUTHORITY_DIR_NAME, securityRootDirectory);
    // Compares only whether at least one certificate exists, not how many.
    checkMatch(structure.hasTrustedAuthorityCertificate(), expectedStructure.hasTrustedAuthorityCertificate(), configuration,
        "truststores in the %s directory %s", TRUSTED_AUTHORITY_DIR_NAME, trustedAuthorityDirectory);

    checkMatch(structure.hasIdentityDirectory(), expectedStructure.hasIdentityDirectory(), configuration,
        "%s directory in the security root directory %s", IDENTITY_DIR_NAME, securityRootDirectory);
    checkMatch(structure.hasCredentialsFile(), expectedStructure.hasCredentialsFile(), configuration,
        "%s file in the %s directory %s", CREDENTIALS_FILENAME, IDENTITY_DIR_NAME, identityDirectory);
    checkMatch(structure.hasIdentityCertificate(), expectedStructure.hasIdentityCertificate(), configuration,
        "keystores in the %s directory %s", IDENTITY_DIR_NAME, identityDirectory);

    checkMatch(structure.hasAccessControlDirectory(), expectedStructure.hasAccessControlDirectory(), configuration,
        "%s directory in the security root directory %s", ACCESS_CONTROL_DIRECTORY, securityRootDirectory);
    checkMatch(structure.hasUsersXmlFile(), expectedStructure.hasUsersXmlFile(), configuration,
        "%s file in the %s directory %s", USERS_XML_FILENAME, ACCESS_CONTROL_DIRECTORY, accessControlDirectory);
    checkMatch(structure.hasLdapPropertiesFile(), expectedStructure.hasLdapPropertiesFile(), configuration,
        "%s file in the %s directory %s", LDAP_PROPERTIES_FILENAME, ACCESS_CONTROL_DIRECTORY, accessControlDirectory);
    checkMatch(structure.hasWhitelistFile(), expectedStructure.hasWhitelistFile(), configuration,
        "%s file in the security root directory %s", WHITELIST_FILE_NAME, securityRootDirectory);
  }

  /**
   * Throws on any difference, whichever way round it lies.
   */
  private void checkMatch(boolean actual, boolean expected, SecurityRootDirectoryConfiguration configuration, String errorMessageFormat, Object... args) {
    if (expected != actual) {
      // For example, expected true and actual false for the credentials file gives a message
      // starting "Expected <credentials name> file in the <identity name> directory <path> with ",
      // followed by the configuration and the factory's explanation.
      String prepend = expected ? "Expected " : "Did not expect ";
      throw new SecurityConfigurationException(String.format(prepend + errorMessageFormat + " with " + configuration + configurationFactory.getExplanation(), args));
    }
  }
}
