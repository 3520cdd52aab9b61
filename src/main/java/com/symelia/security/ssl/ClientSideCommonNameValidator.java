/*
 * Client rules for identity certificates: every filename common name is accepted, and an identity
 * certificate is optional. A certificate's common name must equal the filename's, unless the
 * filename's common name is the wildcard value.
 */
package com.symelia.security.ssl;

import com.symelia.security.exception.SecurityConfigurationException;

import java.nio.file.Path;

public class ClientSideCommonNameValidator implements CommonNameValidator {
  @Override
  public boolean isValidFileName(String commonName) {
    return true;
  }

  @Override
  public void validateCN(String cn, String expectedCN, Path keystoreFile) {
    // Example: keystore wildcard-20171023T102319.jks accepts any certificate common name;
    // server1-20171023T102319.jks requires server1. expectedCN must be non-null.
    if (!expectedCN.equals(cn) && !expectedCN.equals(PRIVATE_JKS_FILE_WITH_WILDCARD)) {
      String errMsg = String.format("The common name %s of the certificate that was loaded from keystore file %s doesn't match the common name %s in the filename %s, make sure both names are the same", cn, keystoreFile, expectedCN, keystoreFile.getFileName());
      throw new SecurityConfigurationException(errMsg);
    }
  }

  @Override
  public String getFileNameValidationError() {
    // CertificateFinder calls this only when shouldCertificateBePresent() is true, which this
    // class never returns.
    throw new IllegalStateException("getFileNameValidationError() should never be called because the client private certificate file name is always valid");
  }

  @Override
  public boolean shouldCertificateBePresent() {
    return false;
  }

}
