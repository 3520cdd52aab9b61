/*
 * Merges several truststores, each expected to hold exactly one trusted authority certificate,
 * into one X509 trust manager that accepts a peer chain if any single per-store delegate accepts
 * it. The constructor sorts the truststore paths, loads each through StoreHelper and builds a
 * default-algorithm TrustManagerFactory per store. It keeps every delegate that yields exactly one
 * accepted issuer; stores that fail are logged and skipped, and construction fails only when none
 * succeed. Every check method funnels into checkTrusted, which tries the delegates in order and
 * returns on the first success. Otherwise it throws a CertificateException that explains the first
 * failure and carries all delegate failures as suppressed exceptions.
 */
package com.symelia.security.ssl;

import com.symelia.security.exception.SecurityConfigurationException;

import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.symelia.security.config.SecurityConfigurationDefaults.TRUSTED_AUTHORITY_DIR_NAME;

public class TerracottaTrustManager extends X509ExtendedTrustManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(TerracottaTrustManager.class);

  /**
   * Loads the KeyStore for each truststore path and checks the validity of each store's single
   * certificate during construction.
   */
  private final StoreHelper storeHelper = new StoreHelper(StoreHelper.StoreType.TRUSTSTORE);

  /**
   * Kept in natural Path order with duplicates removed, so a path passed twice yields one
   * delegate. This order decides which delegate is tried first and whose failure is reported
   * first.
   */
  private final Collection<Path> truststorePaths;

  /**
   * Filled once by the constructor, in sorted path order with the failed stores left out, and only
   * read afterwards.
   */
  private final List<X509ExtendedTrustManager> x509ExtendedTrustManagers = new ArrayList<>();

  /**
   * Computed once at construction from each delegate's single issuer and appended to failure
   * messages, so it is not rebuilt on every rejected handshake.
   */
  private final String trustedCertificatesInfo;

  private final Path trustedAuthorityDirectory;

  public TerracottaTrustManager(Path trustedAuthorityDirectory, Collection<Path> truststorePaths) {
    this.trustedAuthorityDirectory = trustedAuthorityDirectory;
    this.truststorePaths = Collections.unmodifiableCollection(new TreeSet<>(truststorePaths));
    // Must run after truststorePaths and trustedAuthorityDirectory are assigned, because loading
    // reads both. Must run before the next line, which formats the delegates gathered here.
    x509ExtendedTrustManagers.addAll(getX509ExtendedTrustManagers());
    trustedCertificatesInfo = getCertificateInfo(x509ExtendedTrustManagers);
  }

  public Collection<Path> getTruststorePaths() {
    return truststorePaths;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    // Created before any delegate runs: it collects each delegate's failure as a suppressed
    // exception, and its message becomes the prefix of the final error.
    CertificateException certificateException = new CertificateException("Unable to validate certificate chain from client: " +
                                                                         socket.getInetAddress() + ":" + socket.getPort());
    checkTrusted(chain, manager -> manager.checkClientTrusted(chain, authType, socket), certificateException);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    CertificateException certificateException = new CertificateException("Unable to validate certificate chain from server: " +
                                                                         socket.getInetAddress() + ":" + socket.getPort());
    checkTrusted(chain, manager -> manager.checkServerTrusted(chain, authType, socket), certificateException);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
    CertificateException certificateException = new CertificateException("Unable to validate certificate chain from client: " +
                                                                         sslEngine.getPeerHost() + ":" + sslEngine.getPeerPort());
    checkTrusted(chain, manager -> manager.checkClientTrusted(chain, authType, sslEngine), certificateException);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
    CertificateException certificateException = new CertificateException("Unable to validate certificate chain from server: " +
                                                                         sslEngine.getPeerHost() + ":" + sslEngine.getPeerPort());
    checkTrusted(chain, manager -> manager.checkServerTrusted(chain, authType, sslEngine), certificateException);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    CertificateException certificateException = new CertificateException("Unable to validate certificate chain from client");
    checkTrusted(chain, manager -> manager.checkClientTrusted(chain, authType), certificateException);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    CertificateException certificateException = new CertificateException("Unable to validate certificate chain from server");
    checkTrusted(chain, manager -> manager.checkServerTrusted(chain, authType), certificateException);
  }

  /**
   * Always applies the server-side check without socket or engine context. The caller's errMsg
   * becomes the prefix of the thrown message.
   */
  public void validateCertificateChain(X509Certificate[] chain, String authType, String errMsg) throws CertificateException {
    CertificateException certificateException = new CertificateException(errMsg);
    checkTrusted(chain, manager -> manager.checkServerTrusted(chain, authType), certificateException);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Concatenates the issuers of all delegates in delegate order. Since construction kept only
    // delegates with exactly one issuer, three stores give three certificates.
    List<X509Certificate> x509Certificates = new ArrayList<>();

    for (X509ExtendedTrustManager delegate : x509ExtendedTrustManagers) {
      x509Certificates.addAll(Arrays.asList(delegate.getAcceptedIssuers()));
    }

    return x509Certificates.toArray(new X509Certificate[x509Certificates.size()]);
  }

  private String getCertificateInfo(List<X509ExtendedTrustManager> x509ExtendedTrustManagers) {
    return x509ExtendedTrustManagers.stream()
        .map(X509TrustManager::getAcceptedIssuers)
        .map(issuers -> issuers[0])
        .map(TerracottaTrustManager::getX509CertificateInfo)
        .collect(Collectors.joining(", "));
  }

  private List<X509ExtendedTrustManager> getX509ExtendedTrustManagers() {
    List<X509ExtendedTrustManager> x509ExtendedTrustManagers = new ArrayList<>();

    // Names the trusted-authority directory, not an individual file; the per-file reasons are
    // appended later from the collected failures.
    String securityConfigurationErrorMessage = String.format("No valid trusted certificates found in the %s directory %s", TRUSTED_AUTHORITY_DIR_NAME, trustedAuthorityDirectory);

    // Never thrown; it only gathers each failing path's exception as suppressed, so one bad store
    // does not stop the others from loading.
    Exception exception = new Exception(securityConfigurationErrorMessage);

    for (Path truststorePath : truststorePaths) {
      try {
        KeyStore truststore = storeHelper.getStore(truststorePath);
        TrustManagerFactory trustManagerFactory = getTrustManagerFactory(truststore, truststorePath);
        X509ExtendedTrustManager x509ExtendedTrustManager = getX509ExtendedTrustManager(trustManagerFactory, truststorePath);
        x509ExtendedTrustManagers.add(x509ExtendedTrustManager);
      } catch (Exception e) {
        // Catches everything, including the SecurityConfigurationException raised for a wrong
        // trust-manager type or certificate count, so that store is skipped rather than fatal.
        exception.addSuppressed(e);
      }
    }

    // Every failure is logged as a warning even when other stores loaded. The message for the
    // first failure combines the directory message with that failure's message, for example
    // "...directory X; <first reason>".
    String firstErrorMessage = null;
    for (Throwable throwable : exception.getSuppressed()) {
      if (firstErrorMessage == null) {
        firstErrorMessage = exception.getMessage() + "; " + throwable.getMessage();
      }
      LOGGER.warn(throwable.getMessage());
    }

    // Fails only when no store produced a delegate. With an empty path collection, nothing was
    // suppressed, so the thrown exception's message is null.
    if (x509ExtendedTrustManagers.isEmpty()) {
      SecurityConfigurationException securityConfigurationException = new SecurityConfigurationException(firstErrorMessage);
      for (Throwable throwable : exception.getSuppressed()) {
        securityConfigurationException.addSuppressed(throwable);
      }
      throw securityConfigurationException;
    }
    return x509ExtendedTrustManagers;
  }

  private void checkTrusted(X509Certificate[] certificateChain, ThrowingConsumer<X509ExtendedTrustManager> checker, CertificateException certificateException) throws CertificateException {
    // Delegates are tried in sorted path order. For a chain that the second store accepts, the
    // first store's rejection is recorded and the second returns normally.
    for (X509ExtendedTrustManager x509ExtendedTrustManager : x509ExtendedTrustManagers) {
      try {
        checker.accept(x509ExtendedTrustManager);
        // The first accepting delegate ends the check; later delegates are not consulted and the
        // collected failures are dropped.
        return;         // SUCCESS EXIT POINT
      } catch (CertificateException e) {
        // Only CertificateException is caught, so a runtime exception from a delegate escapes
        // immediately without trying the remaining delegates.
        certificateException.addSuppressed(e);
      }
    }

    String firstErrorMessage = null;
    for (Throwable throwable : certificateException.getSuppressed()) {
      if (throwable instanceof CertificateException) {
        // Each delegate's rejection gets its own message, the caller's prefix plus a
        // cause-specific explanation, and is logged with its stack trace. Only the first becomes
        // the thrown message.
        String errorMessage = certificateException.getMessage() + getSpecificErrorMessageForCertificateException(certificateChain, (CertificateException) throwable, trustedCertificatesInfo);
        LOGGER.warn(errorMessage, throwable);
        if (firstErrorMessage == null) {
          firstErrorMessage = errorMessage;
        }
      }
    }

    // A fresh exception is thrown so its message is the specific explanation rather than the bare
    // prefix, while all delegate failures remain attached as suppressed.
    CertificateException exception = new CertificateException(firstErrorMessage);
    for (Throwable throwable : certificateException.getSuppressed()) {
      exception.addSuppressed(throwable);
    }
    throw exception;
  }

  private X509ExtendedTrustManager getX509ExtendedTrustManager(TrustManagerFactory trustManagerFactory, Path truststorePath) {
    LOGGER.info("Trying to instantiate X509ExtendedTrustManager from truststore file {}", truststorePath);

    X509ExtendedTrustManager x509ExtendedTrustManager = null;
    // Accepts exactly one X509ExtendedTrustManager from the factory; a manager of another type or
    // a second manager is rejected for this store.
    for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
      if (!(trustManager instanceof X509ExtendedTrustManager)) {
        String errMsg = String.format("Found TrustManager of type %s when using truststore file %s, expecting TrustManager of type %s or subclass",
                                      trustManager.getClass(), truststorePath, X509ExtendedTrustManager.class);
        throw new SecurityConfigurationException(errMsg);
      }

      if (x509ExtendedTrustManager != null) {
        String errMsg = String.format("Found multiple X509ExtendedKeyManagers when using truststore file %s", truststorePath);
        throw new SecurityConfigurationException(errMsg);
      }

      x509ExtendedTrustManager = (X509ExtendedTrustManager) trustManager;
    }

    if (x509ExtendedTrustManager == null) {
      String errMsg = String.format("Unable to instantiate X509ExtendedTrustManager using truststore file %s", truststorePath);
      throw new SecurityConfigurationException(errMsg);
    }

    X509Certificate[] trustedCertificates = x509ExtendedTrustManager.getAcceptedIssuers();
    // A store holding, for example, both a root and an intermediate certificate reports two and is
    // rejected. Each store must carry a single authority.
    if (trustedCertificates.length != 1) {
      String errMsg = String.format("Expecting one and only one certificate in truststore file %s but found %d", truststorePath, trustedCertificates.length);
      throw new SecurityConfigurationException(errMsg);
    }

    // Runs only after the count check, so index 0 exists. Anything it throws is collected by the
    // caller like any other per-store failure.
    storeHelper.verifyCertificateValidity(trustedCertificates[0], truststorePath);
    return x509ExtendedTrustManager;
  }

  private static TrustManagerFactory getTrustManagerFactory(KeyStore truststore, Path truststorePath) throws Exception {
    TrustManagerFactory trustManagerFactory = getTrustManagerFactoryInstance();
    try {
      LOGGER.info("Trying to initialize TrustManagerFactory with truststore file {}", truststorePath);
      // A KeyStoreException is logged here with the path and rethrown, so the caller records it as
      // this store's failure.
      trustManagerFactory.init(truststore);
      LOGGER.info("TrustManagerFactory Initialization completed");
      return trustManagerFactory;
    } catch (KeyStoreException e) {
      String errMsg = String.format("Caught exception while creating TrustManagerFactory with truststore file %s", truststorePath);
      LOGGER.warn(errMsg, e);
      throw e;
    }
  }

  private static TrustManagerFactory getTrustManagerFactoryInstance() {
    try {
      // The unchecked wrapper is thrown per store, and the caller's catch collects it like any
      // other failure.
      return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    } catch (NoSuchAlgorithmException e) {
      throw new SecurityConfigurationException("Default algorithm " + TrustManagerFactory.getDefaultAlgorithm() + " is not supported", e);
    }
  }

  private static String getSpecificErrorMessageForCertificateException(X509Certificate[] chain, CertificateException e, String trustedCertificatesInfo) {
    // The expired and not-yet-valid cases get short advice. Every other CertificateException also
    // reports the last certificate of the peer chain next to the trusted authorities, for
    // comparing issuer names and validity windows.
    String errMsg = " due to a CertificateException, maybe creating a new certificate will fix the problem";

    if (e instanceof CertificateExpiredException) {
      errMsg = " as certificate is expired, please create a new certificate";
    } else if (e instanceof CertificateNotYetValidException) {
      errMsg = " as certificate is not valid yet, please create a new certificate with proper start date/time";
    } else {
      String extraInfoMsg = String.format("The peer presented certificate issuer: %s and trusted authority certificates: %s",
                                          getX509CertificateInfo(chain[chain.length - 1]), trustedCertificatesInfo);
      errMsg += "; " + extraInfoMsg;
    }
    return errMsg;
  }

  private static String getX509CertificateInfo(X509Certificate x509Certificate) {
    // Produces text such as "[name is CN=a,O=b and is valid from <notBefore> to <notAfter>]",
    // using the RFC 2253 form of the subject name and the default Date text.
    return String.format("[name is %s and is valid from %s to %s]",
                         x509Certificate.getSubjectX500Principal().getName(),
                         x509Certificate.getNotBefore(),
                         x509Certificate.getNotAfter());
  }

  /**
   * Used instead of java.util.function.Consumer because the trust checks throw the checked
   * CertificateException, which a plain Consumer lambda cannot declare.
   */
  private interface ThrowingConsumer<T> {
    void accept(T trustManager) throws CertificateException;
  }
}
