/*
 * Builds and serves the TLS identity from one keystore file. At construction it loads and checks
 * the store through a KEYSTORE-type StoreHelper, then initializes a default-algorithm
 * KeyManagerFactory with the same store password. It keeps the single X509ExtendedKeyManager that
 * factory yields and checks that manager's certificate chain before the constructor returns, so
 * failures surface as exceptions from the constructor. Every alias choice returns the fixed
 * TERRACOTTA_SECURITY_ALIAS, while certificate-chain and private-key lookups are delegated to the
 * wrapped manager.
 */
package com.symelia.security.ssl;

import com.symelia.security.config.SecurityConfigurationDefaults;
import com.symelia.security.exception.SecurityConfigurationException;

import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.symelia.security.config.SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS;

public class TerracottaKeyManager extends X509ExtendedKeyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TerracottaKeyManager.class);

    /**
     * Built by splitting the configured list on commas with no trimming, so each name is matched
     * exactly as written between commas.
     */
    private static final Set<String> SUPPORTED_SIGNATURE_ALGORITHMS = new HashSet<>(Arrays.asList(SecurityConfigurationDefaults.SUPPORTED_SIGNATURE_ALGORITHMS.split(",")));

    /**
     * The KEYSTORE type makes loading require a private key entry under TERRACOTTA_SECURITY_ALIAS,
     * read with the store password.
     */
    private final StoreHelper storeHelper = new StoreHelper(StoreHelper.StoreType.KEYSTORE);
    private final Path keystoreFile; // The keystore.
    private final CommonNameValidator validator;
    private final String expectedCommonName;
    /**
     * Holds the key and chain from the keystore; this class answers alias questions itself and
     * forwards chain and key lookups to it.
     */
    private final X509ExtendedKeyManager x509ExtendedKeyManager;

    public TerracottaKeyManager(final Path keystoreFile, CommonNameValidator validator, String expectedCommonName) {
        this.keystoreFile = keystoreFile;
        this.validator = validator;
        this.expectedCommonName = expectedCommonName;
        // Assigned last because createX509ExtendedKeyManager reads keystoreFile, validator and
        // expectedCommonName, which must already be set.
        this.x509ExtendedKeyManager = createX509ExtendedKeyManager();
    }

    public Path getKeystorePath() {
        return keystoreFile;
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        // The key type and issuers are ignored; the keystore was checked at load to hold a private
        // key entry under this one alias.
        return new String[]{TERRACOTTA_SECURITY_ALIAS};
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        return TERRACOTTA_SECURITY_ALIAS;
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return new String[]{TERRACOTTA_SECURITY_ALIAS};
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return TERRACOTTA_SECURITY_ALIAS;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Forwards whatever alias the caller passes, so only the fixed alias returned by the
        // choose methods finds the loaded chain.
        return this.x509ExtendedKeyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.x509ExtendedKeyManager.getPrivateKey(alias);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return TERRACOTTA_SECURITY_ALIAS;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return TERRACOTTA_SECURITY_ALIAS;
    }

    /**
     * The order matters: the store must load and pass its entry check before the factory is
     * initialized from it, and the manager must exist before its chain can be checked.
     */
    private X509ExtendedKeyManager createX509ExtendedKeyManager() {
        // Validate keystore, and cast the key manager to X509 key manager based on that
        LOGGER.info("Trying to validate {} as keystore file", this.keystoreFile);
        KeyStore keystore = this.storeHelper.getStore(this.keystoreFile);
        KeyManagerFactory keyManagerFactory = getKeyManagerFactory(keystore);
        X509ExtendedKeyManager x509ExtendedKeyManager = getX509ExtendedKeyManager(keyManagerFactory);
        verifyCertificateChainValidity(x509ExtendedKeyManager);
        LOGGER.info("Validated that {} is a keystore file", this.keystoreFile);
        return x509ExtendedKeyManager;
    }

    private void verifyCertificateChainValidity(X509ExtendedKeyManager x509ExtendedKeyManager) {
        X509Certificate[] certificateChain = x509ExtendedKeyManager.getCertificateChain(TERRACOTTA_SECURITY_ALIAS);
        // Only the first certificate, the one the private key belongs to, has its common name
        // checked against the expected one; every certificate in the chain then gets the period,
        // signature and key checks.
        String certificateCommonName = TerracottaKeyManager.getCommonNameFromCertificate(certificateChain[0], keystoreFile);
        this.validator.validateCN(certificateCommonName, this.expectedCommonName, this.keystoreFile);
        for (X509Certificate x509Certificate : certificateChain) {
            this.storeHelper.verifyCertificateValidity(x509Certificate, keystoreFile);

            String signatureAlgorithm = x509Certificate.getSigAlgName();
            // The comparison is exact, so a certificate signed with SHA256withRSA passes only if
            // that exact name appears in the configured list.
            if (!TerracottaKeyManager.SUPPORTED_SIGNATURE_ALGORITHMS.contains(signatureAlgorithm)) {
                throw new SecurityConfigurationException(String.format("Unacceptable signature algorithm %s in certificate %s (serial %s) in keystore file %s. Use RSA as the key algorithm. Any signature algorithm must be one of: %s",
                        signatureAlgorithm, x509Certificate.getSubjectX500Principal(), x509Certificate.getSerialNumber(), this.keystoreFile, TerracottaKeyManager.SUPPORTED_SIGNATURE_ALGORITHMS));
            }

            String publicKeyAlgorithm = x509Certificate.getPublicKey().getAlgorithm();
            // Checked separately from the signature, so a certificate with an EC key fails here
            // even if its signature algorithm is in the list.
            if (!publicKeyAlgorithm.equals("RSA")) {
                throw new SecurityConfigurationException(String.format("Unacceptable public key algorithm %s in certificate %s (serial %s) in keystore file %s. Use RSA as the public key algorithm.",
                        publicKeyAlgorithm, x509Certificate.getSubjectX500Principal(), x509Certificate.getSerialNumber(), this.keystoreFile));
            }
        }
    }

    /**
     * Reads the subject common name; with a subject such as CN=node1,OU=ops,O=x the loop finds
     * CN=node1 and returns node1.
     */
    private static String getCommonNameFromCertificate(final X509Certificate certificate, final Path keystoreFile) {
        LdapName ldapName;
        try {
            /*
             * Subject principal name follows RFC 2253, but RFC 4519 defines the name components part of the matching
             * behavior. LdapName, although a bit off, is a convenient API to parse and manage DN with attribute type
             * and value pairs
             */
            ldapName = new LdapName(certificate.getSubjectX500Principal()
                    .getName());
        } catch (InvalidNameException e) {
            String errMsg = String.format("Unable to read the common name of the certificate that was loaded from "
                    + "keystore file %s, certificate: %s", keystoreFile, certificate);
            throw new SecurityConfigurationException(errMsg, e);
        }
        String certificateCommonName = null;
        // LdapName lists RDNs from the rightmost one, so when a subject holds several CN values
        // the rightmost one in the string is taken.
        for (Rdn rdn : ldapName.getRdns()) {
            if ("CN".equals(rdn.getType())) {
                certificateCommonName = (String) rdn.getValue();
                break;
            }
        }
        // A subject with no CN attribute at all cannot be validated against the expected name, so
        // loading stops here.
        if (certificateCommonName == null) {
            String errMsg = String.format("Common name is not present in the certificate that was loaded "
                    + "from keystore file %s, certificate: %s", keystoreFile, certificate);
            throw new SecurityConfigurationException(errMsg);
        }
        return certificateCommonName;
    }

    /**
     * Gets the X509ExtendedKeyManager from given key manager factory, which also verifies the key manager.
     */
    private X509ExtendedKeyManager getX509ExtendedKeyManager(KeyManagerFactory keyManagerFactory) {
        LOGGER.info("Trying to instantiate X509ExtendedKeyManager from keystore file {}", this.keystoreFile);
        X509ExtendedKeyManager x509ExtendedKeyManager = null;
        // Each manager the factory returns must be an X509ExtendedKeyManager and at most one may
        // appear; any other type or a second match fails at once.
        for (KeyManager keyManager : keyManagerFactory.getKeyManagers()) {
            if (keyManager instanceof X509ExtendedKeyManager) {
                if (x509ExtendedKeyManager != null) {
                    throw new SecurityConfigurationException(String.format("Found multiple X509ExtendedKeyManagers when using keystore file %s",
                            this.keystoreFile));
                }

                x509ExtendedKeyManager = (X509ExtendedKeyManager) keyManager;
            } else {
                String errMsg = String.format("Found KeyManager of type %s when using keystore file %s, expecting KeyManager of type %s or subclass",
                        keyManager.getClass(), this.keystoreFile, X509ExtendedKeyManager.class);
                throw new SecurityConfigurationException(errMsg);
            }
        }
        // Reached when the factory returned no managers at all.
        if (x509ExtendedKeyManager == null) {
            String errMsg = String.format("Unable to instantiate X509ExtendedKeyManager using keystore file %s", this.keystoreFile);
            LOGGER.error(errMsg);
            throw new SecurityConfigurationException(errMsg);
        }
        return x509ExtendedKeyManager;
    }

    /**
     * Gets key manager factory given the keystore.
     *
     * @return the generated key manager factory
     */
    private KeyManagerFactory getKeyManagerFactory(final KeyStore keystore) {
        KeyManagerFactory keyManagerFactory = TerracottaKeyManager.getKeyManagerFactoryInstance();
        try {
            LOGGER.info("Trying to initialize KeyManagerFactory with keystore file {}", this.keystoreFile);
            // The key entries are read with the same password property as the store, fetched again
            // at this call, so the file's store and entry passwords must both equal it.
            keyManagerFactory.init(keystore, StoreHelper.storePassword());
            LOGGER.info("KeyManagerFactory initialization is completed");
            return keyManagerFactory;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            String errMsg = String.format("Caught exception while creating KeyManagerFactory with keystore file %s", this.keystoreFile);
            LOGGER.error(errMsg, e);
            throw new SecurityConfigurationException(errMsg, e);
        } catch (UnrecoverableKeyException e) {
            String errMsg = String.format("Tried to use the password of %3$s to initialize KeyManagerFactory with keystore"
                    + " file %2$s but that failed. Make sure the password for the keystore entry %1$s is the one of %3$s",
                    TERRACOTTA_SECURITY_ALIAS, this.keystoreFile, StoreHelper.STORE_PASSWORD_SETTING);
            throw new SecurityConfigurationException(errMsg, e);
        }
    }

    /**
     * Helper method to get the key manager factory.
     */
    private static KeyManagerFactory getKeyManagerFactoryInstance() {
        KeyManagerFactory keyManagerFactory;
        try {
            // The default algorithm comes from the JDK's security settings, so the factory type
            // varies with the runtime's configuration.
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityConfigurationException(
                    "Default algorithm " + KeyManagerFactory.getDefaultAlgorithm() + " is not supported", e);
        }
        return keyManagerFactory;
    }
}
