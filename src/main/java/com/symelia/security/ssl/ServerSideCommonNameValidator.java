/*
 * Checks on the server side that a keystore file and its certificate fit this node's host name. A
 * file name is accepted if it equals the host name or the wildcard file name. A certificate's
 * common name must equal the name expected from the file. With the wildcard file name, the
 * certificate must instead be a wildcard whose domain equals everything after the host's first
 * dot. Whether a certificate must be present follows from the authentication scheme.
 */
package com.symelia.security.ssl;

import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.exception.SecurityConfigurationException;

import java.nio.file.Path;

public class ServerSideCommonNameValidator implements CommonNameValidator {

  private final String               hostName;
  private final AuthenticationScheme authenticationScheme;

  public ServerSideCommonNameValidator(String hostName, AuthenticationScheme authenticationScheme) {
    this.hostName = hostName;
    this.authenticationScheme = authenticationScheme;
  }

  @Override
  public boolean isValidFileName(String fileName) {
    //server accepts keystore file with name matching hostName or having name as wildcard
    return fileName.equals(hostName) || fileName.equals(PRIVATE_JKS_FILE_WITH_WILDCARD);
  }

  @Override
  public void validateCN(String certificateCommonName, String expectedCommonName, Path keystoreFile) throws SecurityConfigurationException {
    // For a certificate CN of "*.example.com", the domain is "example.com". A host named
    // "node1.example.com" has domain "example.com" and passes, while "node1" (no dot) or
    // "node1.other.example.com" fails.
    if (expectedCommonName.equals(PRIVATE_JKS_FILE_WITH_WILDCARD)) {
      //when server is using keystore file with name as wildcard, then the common name must start from wildcard
      if (!certificateCommonName.startsWith("*")) {
        String errMsg = String.format("The certificate %s must have wildcard when using keystore filewith name starting with %s", certificateCommonName, PRIVATE_JKS_FILE_WITH_WILDCARD);
        throw new SecurityConfigurationException(errMsg);
      }
      // Drops the first two characters, the "*." prefix, leaving the domain the host must belong
      // to.
      String domainName = certificateCommonName.substring(2);
      String errMsg = String.format("The hostname name %s of the node doesn't match the wildcard certificate pattern %s that was loaded from " +
                                    "keystore file %s, make sure hostname of the node matches the wildcard certificate pattern.", hostName, certificateCommonName, keystoreFile.getFileName());
      if (!hostName.contains(".")) {
        throw new SecurityConfigurationException(errMsg);
      }
      // Everything after the host's first dot is compared, so only the host's first label is
      // covered by the wildcard.
      String hostDomainName = hostName.substring(hostName.indexOf(".") + 1);
      if (!hostDomainName.equals(domainName)) {
        throw new SecurityConfigurationException(errMsg);
      }
    } else if ((!expectedCommonName.equals(certificateCommonName))) {
      String errMsg = String.format("The common name %s of the certificate that was loaded from keystore file %s doesn't match the common name %s " +
                                    "in the filename %s, make sure both names are the same", certificateCommonName, keystoreFile, expectedCommonName, keystoreFile.getFileName());
      throw new SecurityConfigurationException(errMsg);
    }
  }

  @Override
  public String getFileNameValidationError() {
    return "It doesn't match either the host for this server " + hostName + " as configured in the server config or common name wildcard, " +
           "make sure it matches one of the mentioned names.";
  }

  @Override
  public boolean shouldCertificateBePresent() {
    // Only the CERTIFICATE scheme needs a certificate; every other scheme, null included, returns
    // false.
    return this.authenticationScheme == AuthenticationScheme.CERTIFICATE;
  }
}
