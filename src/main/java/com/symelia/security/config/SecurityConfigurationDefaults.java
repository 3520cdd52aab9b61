/*
 * Constants shared across security configuration: names of files and directories in the security
 * root, the keystore type, property keys, TLS restrictions and username/password length limits.
 * The protocol, signature-algorithm and cipher-suite values are each one comma-separated string. A
 * new entry must be added inside that string with a comma, not as a separate constant. Several
 * names here are built into filename patterns and error messages elsewhere, so renaming a value
 * changes which files on disk are recognised.
 */
package com.symelia.security.config;

/**
 * A container for default values as they relate to security configuration
 */
public interface SecurityConfigurationDefaults {
  String WHITELIST_FILE_NAME = "whitelist.txt";
  /**
   * Used both as the directory name and as the filename prefix in the trusted-authority
   * certificate pattern, e.g. trusted-authority-20171023T102319.jks.
   */
  String TRUSTED_AUTHORITY_DIR_NAME = "trusted-authority";
  /**
   * Used in error messages that point at the directory holding identity keystores or the
   * credentials file.
   */
  String IDENTITY_DIR_NAME = "identity";
  String TERRACOTTA_SECURITY_PASSWORD = "terracotta_security_password";
  String TERRACOTTA_SECURITY_ALIAS = "terracotta_security_alias";
  /**
   * Also the file extension in the certificate filename patterns, so changing it changes which
   * files count as certificates.
   */
  String KEYSTORE_TYPE = "jks";

  /**
   * <p>Default disabled SSL protocols</p>
   */
  String DISABLED_SECURE_PROTOCOLS = "SSLv2,SSLv3,TLSv1,TLSv1.1";

  /**
   * <p>Default supported signature algorithm</p>
   */
  String SUPPORTED_SIGNATURE_ALGORITHMS =
      "SHA224withRSA," +
          "SHA256withRSA," +
          "SHA384withRSA," +
          "SHA512withRSA," +
          "SHA3-224withRSA," +
          "SHA3-256withRSA," +
          "SHA3-384withRSA," +
          "SHA3-512withRSA";

  /**
   * <p>Default disabled cipher suites</p>
   * Anonymous cipher suites plus cipher suites using weak algorithms such as MD5, RC4 or DES.
   */
  String DISABLED_CIPHER_SUITES =
      "DHE_PSK_WITH_RC4_128_SHA," +
          "ECDHE_PSK_WITH_RC4_128_SHA," +
          "PSK_WITH_RC4_128_SHA," +
          "RSA_PSK_WITH_RC4_128_SHA," +
          "SSL_CK_RC4_128_EXPORT40_WITH_MD5," +
          "SSL_CK_RC4_128_WITH_MD5," +
          "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA," +
          "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5," +
          "SSL_DH_anon_WITH_DES_CBC_SHA," +
          "SSL_DH_anon_WITH_RC4_128_MD5," +
          "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA," +
          "SSL_DHE_DSS_WITH_DES_CBC_SHA," +
          "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA," +
          "SSL_DHE_RSA_WITH_DES_CBC_SHA," +
          "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA," +
          "SSL_RSA_EXPORT_WITH_RC4_40_MD5," +
          "SSL_RSA_WITH_DES_CBC_SHA," +
          "SSL_RSA_WITH_RC4_128_MD5," +
          "SSL_RSA_WITH_RC4_128_SHA," +
          "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5," +
          "TLS_DH_anon_WITH_RC4_128_MD5," +
          "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA," +
          "TLS_DHE_DSS_WITH_RC4_128_SHA," +
          "TLS_DHE_PSK_WITH_RC4_128_SHA," +
          "TLS_ECDH_anon_WITH_RC4_128_SHA," +
          "TLS_ECDH_ECDSA_WITH_RC4_128_SHA," +
          "TLS_ECDH_RSA_WITH_RC4_128_SHA," +
          "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA," +
          "TLS_ECDHE_PSK_WITH_RC4_128_SHA," +
          "TLS_ECDHE_RSA_WITH_RC4_128_SHA," +
          "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5," +
          "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA," +
          "TLS_KRB5_EXPORT_WITH_RC4_40_MD5," +
          "TLS_KRB5_EXPORT_WITH_RC4_40_SHA," +
          "TLS_KRB5_WITH_DES_CBC_MD5," +
          "TLS_KRB5_WITH_DES_CBC_SHA," +
          "TLS_KRB5_WITH_RC4_128_MD5," +
          "TLS_KRB5_WITH_RC4_128_SHA," +
          "TLS_PSK_WITH_RC4_128_SHA," +
          "TLS_RSA_EXPORT_WITH_RC4_40_MD5," +
          "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA," +
          "TLS_RSA_PSK_WITH_RC4_128_SHA," +
          "TLS_RSA_WITH_RC4_128_MD5," +
          "TLS_RSA_WITH_RC4_128_SHA";

  /**
   * Its presence in the identity directory selects file-based authentication for a client.
   */
  String CREDENTIALS_FILENAME = "credentials.properties";
  String LDAP_PROPERTIES_FILENAME = "ldap.properties";

  String USERNAME_PROPERTY = "username";
  String PASSWORD_PROPERTY = "password";
  String ACCESS_CONTROL_DIRECTORY = "access-control";
  String USERS_XML_FILENAME = "users.xml";

  /**
   * Both limits count characters.
   */
  int USERNAME_CHARACTER_LIMIT = 512;
  int PASSWORD_CHARACTER_LIMIT = 512;
}
