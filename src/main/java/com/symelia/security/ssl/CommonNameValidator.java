package com.symelia.security.ssl;

import com.symelia.security.exception.SecurityConfigurationException;

import java.nio.file.Path;

/**
 * Validates a certificate common name, attached to the filename and
 * loaded from the keystore file.
 */
public interface CommonNameValidator {

  /**
   * A common name in a keystore filename that is accepted by the client-side validator
   * for any common name found in the certificate.
   */
  String PRIVATE_JKS_FILE_WITH_WILDCARD = "wildcard";

  /**
   * <p>Checks if the filename can be used to hold certificates.</p>
   *
   * A certificate filename contains a commonName and timestamp in ISO 8601 basic format <code>20171023T102319</code>
   * separated with dashes <code>-</code> e.g, <code>server1.example-20171023T102319.jks</code>.
   *
   * @param filename the common name part of a certificate filename
   * @return {@code true} if the filename can hold certificates, {@code false} otherwise
   */
  boolean isValidFileName(String filename);

  /**
   * Validates that the common name present in the certificate held by the keystore file is in
   * full compliance with the commonName present in the filename that holds the certificate.
   *
   * @param cn the common name found in the certificate held by the keystore model
   * @param expectedCN the common name computed out of the filename hosting the above certificate
   * @param keystoreFile the keystore file that holds the certificate
   * @throws SecurityConfigurationException in case of the common names {@code cn} and {@code expectedCN} are not the same
   */
  void validateCN(String cn, String expectedCN, Path keystoreFile) throws SecurityConfigurationException;

  /**
   * @return a meaningful validation error for non valid identity certificate filenames
   */
  String getFileNameValidationError();

  /**
   * @return {@code true} if a certificate for the identity directory should be present, {@code false} otherwise
   */
  boolean shouldCertificateBePresent();
}
