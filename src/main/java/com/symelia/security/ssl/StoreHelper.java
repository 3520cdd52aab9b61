package com.symelia.security.ssl;

import com.symelia.security.config.SecurityConfigurationDefaults;
import com.symelia.security.exception.SecurityConfigurationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for Terracotta Key/Trustmanagers
 *
 */
public class StoreHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(StoreHelper.class);

    /**
     * The system property that holds the password of the stores and of their key entries. Error
     * messages name this setting rather than print its value.
     */
    static final String STORE_PASSWORD_PROPERTY = "security.store.password";
    static final String STORE_PASSWORD_SETTING = "the system property " + STORE_PASSWORD_PROPERTY + " (" + SecurityConfigurationDefaults.TERRACOTTA_SECURITY_PASSWORD + " when not set)";

    private final StoreType storeType;

    /**
     * Read at each use, so a store is opened with the password set at that time.
     */
    static char[] storePassword() {
        return System.getProperty(STORE_PASSWORD_PROPERTY, SecurityConfigurationDefaults.TERRACOTTA_SECURITY_PASSWORD).toCharArray();
    }

    StoreHelper(StoreType storeType) {
        this.storeType = storeType;
    }

    /**
     * Each store kind carries the entry kind it must hold under the fixed alias, the protection
     * used to read that entry, and the test the entry must pass. TRUSTSTORE passes no protection
     * because a trusted certificate entry has no key to recover.
     */
    enum StoreType {
        KEYSTORE("private key/certificate chain", () -> new KeyStore.PasswordProtection(storePassword()),
                e -> e instanceof KeyStore.PrivateKeyEntry),
        TRUSTSTORE("trusted certificate", () -> null,
                e -> e instanceof KeyStore.TrustedCertificateEntry);

        private final String storeEntryType;
        private final Supplier<KeyStore.ProtectionParameter> protectionParameter;
        private final Function<KeyStore.Entry, Boolean> storeEntryChecker;

        StoreType(String storeEntryType, Supplier<KeyStore.ProtectionParameter> protectionParameter, Function<KeyStore.Entry, Boolean> storeEntryChecker) {
            this.storeEntryType = storeEntryType;
            this.protectionParameter = protectionParameter;
            this.storeEntryChecker = storeEntryChecker;
        }

        @Override
        public String toString() {
            // The lower-case name, such as "keystore", is what appears in every log line and error
            // message below.
            return name().toLowerCase();
        }

        public String getStoreEntryType() {
            return storeEntryType;
        }

        public KeyStore.ProtectionParameter getProtectionParameter() {
            return this.protectionParameter.get();
        }

        public Function<KeyStore.Entry, Boolean> getStoreEntryChecker() {
            return storeEntryChecker;
        }
    }

    /**
     * Gets the key/trust store corresponding to the given file and storeType.
     *
     * @param file The file representing key/trust store.
     * @return The key/trust store.
     */
    KeyStore getStore(final Path file) {
        final KeyStore store;
        try {
            // Only the JKS type is requested, so a missing provider is reported as a configuration
            // error before the file is touched.
            store = KeyStore.getInstance(SecurityConfigurationDefaults.KEYSTORE_TYPE);
        } catch (KeyStoreException e) {
            throw new SecurityConfigurationException(
                    String.format("Terracotta in SSL/TLS mode supports keystore of type %s only but no provider that supports keystore type %1$s is found", SecurityConfigurationDefaults.KEYSTORE_TYPE), e);
        }
        // The stream is closed whether loading or verification fails.
        try (final InputStream storeStream = Files.newInputStream(file)) {
            LOGGER.info("Trying to load {} file {}", this.storeType, file);
            // The store password is the same setting used for the entry and for the key manager
            // factory, so all three must match in the file.
            store.load(storeStream, storePassword());
            LOGGER.info("Loading {} file completed", this.storeType);
            // Called while the stream is still open; it throws only unchecked exceptions, which
            // pass through the catches below unchanged.
            verifyStoreEntry(store, file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            String errMsg = String.format("%s file %s doesn't exist", this.storeType, file);
            throw new SecurityConfigurationException(errMsg, e);
        } catch (CertificateException e) {
            String errMsg = getSpecificErrorMessageForCertificateExceptionWithPath(e, file);
            throw new SecurityConfigurationException(errMsg, e);
        } catch (NoSuchAlgorithmException e) {
            String errMsg = String.format("Unable to verify the integrity of %s the file %s because the algorithm "
                    + "needed to check the integrity of the %s cannot be found", this.storeType, file, this.storeType);
            throw new SecurityConfigurationException(errMsg, e);
        } catch (IOException e) {
            // KeyStore.load reports a wrong store password as an IOException whose cause is
            // UnrecoverableKeyException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                // Explicit argument indexes let the password setting and store type appear twice
                // while being passed once.
                String errMsg = String.format("Tried to use the password of %3$s to load the %1$s file %2$s but that failed. "
                        + "Make sure the password for the %1$s file is the one of %3$s", this.storeType, file, STORE_PASSWORD_SETTING);
                throw new SecurityConfigurationException(errMsg, e);
            } else {
                // Wrap any other I/O failure.
                String errMsg = String.format("Caught exception while creating KeyStore with %s file %s", this.storeType, file);
                throw new SecurityConfigurationException(errMsg, e);
            }
        }
        return store;
    }

    /**
     * Verifies that the correct type of entry is available in the given store and alias.
     *
     * @param store the key/trust store to verify
     * @param file the key/trust store file to verify
     */
    private void verifyStoreEntry(KeyStore store, Path file) {
        LOGGER.info("Trying to verify that {} entry with alias {} is a {}", this.storeType, SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS, this.storeType.getStoreEntryType());
        try {
            // getEntry returns null for an absent alias, and the instanceof check is false for
            // null, so a missing alias and an entry of the wrong kind give the same error.
            KeyStore.Entry entry = store.getEntry(SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS, this.storeType.getProtectionParameter());
            if (!this.storeType.getStoreEntryChecker().apply(entry)) {
                String errMsg = String.format("Unable to find required %s entry using alias %s in %s file %s",
                        this.storeType.getStoreEntryType(), SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS, this.storeType, file);
                throw new SecurityConfigurationException(errMsg);
            }
            LOGGER.info("Verification of {} entry as a {} is completed", this.storeType, this.storeType.getStoreEntryType());
        } catch (KeyStoreException e) {
            // the store was already loaded from the file, so it cannot legitimately be uninitialized
            String errMsg = String.format("The %s reports that it is not initialized, but we have loaded it from file %s", this.storeType, file);
            // An Error rather than a SecurityConfigurationException, so it is not reported as a
            // configuration problem.
            throw new AssertionError(errMsg);
        } catch (NoSuchAlgorithmException e) {
            String errMsg = String.format("Unable to verify the integrity of %1$s file %2$s because the algorithm needed"
                    + "to check the integrity of the %1$s cannot be found", this.storeType, file);
            throw new SecurityConfigurationException(errMsg, e);
        } catch (UnrecoverableEntryException e) {
            String errMsg = String.format("Tried to use the password of %4$s to read the %1$s entry with alias %2$s in "
                    + "the %1$s file %3$s but that failed. Make sure the password for the %1$s entry is the one of %4$s", this.storeType, SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS, file, STORE_PASSWORD_SETTING);
            throw new SecurityConfigurationException(errMsg, e);
        }
    }

    /**
     * Verifies that the given certificate is valid and then logs corresponding info.
     *
     * @param x509Certificate the certificate to verify
     * @param file the key/trust store file that the certificate belongs to
     */
    void verifyCertificateValidity(X509Certificate x509Certificate, final Path file) {
        try {
            LOGGER.info("Trying to verify that the certificate with name {} is in its period of validity", x509Certificate
                    .getSubjectX500Principal().getName());
            // Compares against the current time, so a store that loads today can fail once its
            // certificate expires.
            x509Certificate.checkValidity();
            LOGGER.info("Certificate verification completed");
        } catch (CertificateException e) {
            String errMsg = getSpecificErrorMessageForCertificateExceptionWithPath(e, file);
            throw new SecurityConfigurationException(errMsg, e);
        }
    }

    /**
     * Any CertificateException other than the two subclasses below keeps the generic message.
     */
    private String getSpecificErrorMessageForCertificateExceptionWithPath(CertificateException e, final Path file) {
        String errMsg = String.format("Unable to validate %s file %s due to a certificate exception, maybe creating a "
                + "new certificate will fix the problem", this.storeType, file);
        if (e instanceof CertificateExpiredException) {
            // need to update cert to fix this
            errMsg = String.format("Certificate in %s file %s is expired, please create a new certificate", this.storeType, file);
        } else if (e instanceof CertificateNotYetValidException) {
            // need to update cert to fix this
            errMsg = String.format("Certificate in %s file %s is not valid yet, please create a new certificate with proper start date/time", this.storeType, file);
        }
        return errMsg;
    }
}
