/*
 * Builds keystores for tests by running the JDK's keytool inside one temporary work directory,
 * then copies them into security root directories. work() creates the CA keystore, its exported
 * certificate and the truststore on first use. truststore() and identity() both go through work()
 * before any keytool call, because keytool runs inside that directory. Identities are cached by
 * common name and signing, so each is generated at most once per JVM. Every store and key starts
 * with TERRACOTTA_SECURITY_PASSWORD, which changePassword can replace on a copied store.
 */
package com.symelia.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.symelia.security.config.SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS;
import static com.symelia.security.config.SecurityConfigurationDefaults.TERRACOTTA_SECURITY_PASSWORD;

/**
 * Makes keystores with the JDK's keytool, once per test run: a CA, its truststore and identities
 * it signs, and lays them out as security root directories.
 */
public class SecurityRoots {
  /**
   * Appears in every file name that root lays out and that the tests look up, so both sides must
   * use this same value.
   */
  public static final String STAMP = "20240101T000000";

  /**
   * Keys are the common name followed by the selfSigned flag, for example "client1false". Values
   * are paths inside the work directory.
   */
  private static final Map<String, Path> IDENTITIES = new HashMap<>();
  private static Path work;

  /**
   * Synchronized on the same class lock as identity, so the CA and truststore are made once even
   * when tests run in parallel. The order matters: the CA key pair first, then its certificate
   * exported as PEM, then that PEM imported into the truststore.
   */
  private static synchronized Path work() throws IOException {
    if (work == null) {
      work = Files.createTempDirectory("keytool");
      // The bc:c extension marks the CA certificate as a certificate authority, so certificates it
      // signs can chain to it.
      keytool("-genkeypair", "-keystore", "ca.jks", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c");
      keytool("-exportcert", "-keystore", "ca.jks", "-alias", "ca", "-rfc", "-file", "ca.pem");
      keytool("-importcert", "-keystore", "truststore.jks", "-alias", TERRACOTTA_SECURITY_ALIAS, "-file", "ca.pem", "-noprompt");
    }
    return work;
  }

  public static Path truststore() throws IOException {
    return work().resolve("truststore.jks");
  }

  /**
   * A keystore holding a key for the common name, signed by the CA unless selfSigned.
   */
  public static synchronized Path identity(String commonName, boolean selfSigned) throws IOException {
    // The cache key joins name and flag as text; for example, "client1" and true give
    // "client1true".
    String key = commonName + selfSigned;
    if (!IDENTITIES.containsKey(key)) {
      work();
      // File names count up with the cache size (id0.jks, id1.jks and so on), so each new identity
      // gets its own file.
      String file = "id" + IDENTITIES.size() + ".jks";
      keytool("-genkeypair", "-keystore", file, "-alias", TERRACOTTA_SECURITY_ALIAS, "-dname", "CN=" + commonName);
      if (!selfSigned) {
        // Signing reuses id.csr and id.pem in the work directory. The class lock keeps two
        // identities from overwriting each other's files mid-use.
        keytool("-certreq", "-keystore", file, "-alias", TERRACOTTA_SECURITY_ALIAS, "-file", "id.csr");
        keytool("-gencert", "-keystore", "ca.jks", "-alias", "ca", "-infile", "id.csr", "-outfile", "id.pem", "-rfc");
        // The CA certificate is imported first so the signed reply can be chained when it is
        // imported under the identity alias. It is then deleted, leaving only the key entry in the
        // keystore.
        keytool("-importcert", "-keystore", file, "-alias", "ca", "-file", "ca.pem", "-noprompt");
        keytool("-importcert", "-keystore", file, "-alias", TERRACOTTA_SECURITY_ALIAS, "-file", "id.pem");
        keytool("-delete", "-keystore", file, "-alias", "ca");
      }
      IDENTITIES.put(key, work.resolve(file));
    }
    return IDENTITIES.get(key);
  }

  /**
   * Lays out a security root directory: a truststore when tls, the identity keystore of the
   * common name when it is not null, and credentials.properties with the given text when that is
   * not null.
   */
  public static Path root(Path dir, boolean tls, String identityCommonName, String credentials) throws IOException {
    // Files.copy without options refuses an existing target, so root needs a directory that does
    // not yet hold these files.
    if (tls) {
      Files.createDirectories(dir.resolve("trusted-authority"));
      Files.copy(truststore(), dir.resolve("trusted-authority/trusted-authority-" + STAMP + ".jks"));
    }
    // One identity directory serves either content, so a layout with both a keystore and
    // credentials shares it.
    if (identityCommonName != null || credentials != null) {
      Files.createDirectories(dir.resolve("identity"));
    }
    if (identityCommonName != null) {
      // Always copies a CA-signed identity. A self-signed keystore has to be copied in by hand, as
      // the builder test does.
      Files.copy(identity(identityCommonName, false), dir.resolve("identity/" + identityCommonName + "-" + STAMP + ".jks"));
    }
    if (credentials != null) {
      // ISO-8859-1 is the encoding Properties.load(InputStream) reads, so the credentials text
      // must stay within it.
      Files.write(dir.resolve("identity/credentials.properties"), credentials.getBytes(StandardCharsets.ISO_8859_1));
    }
    return dir;
  }

  /**
   * Gives a store laid out by root, and its key entry when it holds one, another password.
   */
  public static void changePassword(Path store, boolean keyEntry, String password) throws IOException {
    // keytool always passes the default store password, so this works only on a store still using
    // it. The key password is changed first, while the store still opens with the default
    // password.
    if (keyEntry) {
      keytool("-keypasswd", "-keystore", store.toString(), "-alias", TERRACOTTA_SECURITY_ALIAS, "-keypass", TERRACOTTA_SECURITY_PASSWORD, "-new", password);
    }
    keytool("-storepasswd", "-keystore", store.toString(), "-new", password);
  }

  private static void keytool(String... args) throws IOException {
    // Runs the keytool of the running JDK, found under java.home, rather than whichever keytool is
    // on the PATH.
    List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(Arrays.asList(args));
    // Every call appends the JKS store type and the default store password after the caller's
    // arguments.
    command.addAll(Arrays.asList("-storetype", "JKS", "-storepass", TERRACOTTA_SECURITY_PASSWORD));
    // Only key generation gets the key password, a 2048-bit RSA key and a validity of 3650 days.
    if (args[0].equals("-genkeypair")) {
      command.addAll(Arrays.asList("-keypass", TERRACOTTA_SECURITY_PASSWORD, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650"));
    }
    try {
      // Runs inside the work directory so that relative names such as ca.jks resolve there. This
      // requires work to be set already, which is why identity calls work() first. Error output is
      // merged into standard output so any failure message includes it.
      Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
      // The output is drained before waitFor, so keytool cannot stall on a full output pipe.
      String output = new String(readAll(process), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
        throw new IOException("keytool failed: " + command + System.lineSeparator() + output);
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  private static byte[] readAll(Process process) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads until the end of the stream, where read returns -1.
    for (int read; (read = process.getInputStream().read(buffer)) > 0; ) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
}
