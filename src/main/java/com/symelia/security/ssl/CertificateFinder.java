/*
 * Scans the trusted-authority and identity directories for keystore files named with a trailing
 * -yyyyMMddTHHmmss timestamp. It parses each timestamp and requires every matching file to be a
 * readable regular file. Trusted-authority results are every matching path. Identity results keep
 * only names whose common-name part the validator accepts, ordered newest first to pick the latest
 * path and its common name. An unlistable directory, an unparsable timestamp, a directory named
 * like a certificate, or an unreadable file throws SecurityConfigurationException. An empty
 * identity result throws only when the validator requires a certificate.
 */
package com.symelia.security.ssl;

import com.symelia.security.FileUtils;
import com.symelia.security.exception.SecurityConfigurationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.symelia.security.config.SecurityConfigurationDefaults.IDENTITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.KEYSTORE_TYPE;
import static com.symelia.security.config.SecurityConfigurationDefaults.TRUSTED_AUTHORITY_DIR_NAME;

/**
 * This finds out which are the available certificates in a directory.
 * 2 types are found:
 * <ul>
 * <li>Trusted authority certificates</li>
 * <li>Identity certificates</li>
 * </ul>
 */
public class CertificateFinder {

  /**
   * Parses compact date-times with no separators except 'T', e.g. 20171023T102319 becomes
   * 2017-10-23T10:23:19.
   */
  private static final DateTimeFormatter ISO_LOCAL_DATE_TIME;

  static {
    // Fixed field widths (4, 2, 2) let the digits run together without separators and still split
    // unambiguously.
    DateTimeFormatter ISO_LOCAL_DATE = new DateTimeFormatterBuilder()
        .appendValue(ChronoField.YEAR, 4)                  // 4 digit year
        .appendValue(ChronoField.MONTH_OF_YEAR, 2)         // 2 digit month-of-year
        .appendValue(ChronoField.DAY_OF_MONTH, 2)          // 2 digit day-of-month
        .toFormatter();

    DateTimeFormatter ISO_LOCAL_TIME = new DateTimeFormatterBuilder()
        .appendValue(ChronoField.HOUR_OF_DAY, 2)           // 2 digit hour-of-day
        .appendValue(ChronoField.MINUTE_OF_HOUR, 2)        // 2 digit minute-of-hour
        .appendValue(ChronoField.SECOND_OF_MINUTE, 2)      // 2 digit second-of-minute
        .toFormatter();

    /**
     * ISO 8601 basic format date-time, e.g 20171023T102319
     */
    ISO_LOCAL_DATE_TIME = new DateTimeFormatterBuilder()
        .append(ISO_LOCAL_DATE)                // Date
        .appendLiteral('T')                       // Time separator
        .append(ISO_LOCAL_TIME)                // Time
        .toFormatter();
  }

  /**
   * Separator between the name part and the timestamp in certificate filenames
   */
  private static final String COMMON_NAME_DATE_SEPARATOR = "-";

  /**
   * A trusted authority certificate file format in a Terracotta Security Root.
   */
  private static final Pattern TRUSTED_AUTHORITY_CERTIFICATE_PATTERN = Pattern.compile(TRUSTED_AUTHORITY_DIR_NAME + COMMON_NAME_DATE_SEPARATOR + "(\\d{8}T\\d{6})." + KEYSTORE_TYPE);

  // ".*-(\\d{8}T\\d{6})" is an identity certificate file, if the file
  // doesn't end with -12345678T123456 followed by the file extension
  // then it's not a certificate file
  private static final Pattern IDENTITY_CERTIFICATE_PATTERN = Pattern.compile("(.*)" + COMMON_NAME_DATE_SEPARATOR + "(\\d{8}T\\d{6})." + KEYSTORE_TYPE);

  /**
   * Files whose names don't match are skipped silently. A matching name with an impossible date,
   * such as month 13, throws instead of being skipped. Example:
   * trusted-authority-20171023T102319.jks gives group 1 = 20171023T102319.
   */
  public static Set<Path> getTrustedAuthorityCertificatePaths(Path trustedAuthorityDirectory) {
    Set<Path> paths = new HashSet<>();
    // Files.list looks only at direct children; try-with-resources closes the directory stream
    // even when a check inside forEach throws.
    try (Stream<Path> list = Files.list(trustedAuthorityDirectory)) {
      list.forEach(path -> {
        String filename = path.getFileName().toString();
        Matcher matcher = TRUSTED_AUTHORITY_CERTIFICATE_PATTERN.matcher(filename);
        if (!matcher.matches()) {
          return;
        }

        String timestamp = matcher.group(1);
        validateTimestamp(path, timestamp);

        FileUtils.ensureRegularFile(path, String.format("Found file %s which is named as a trusted authority certificate but is a directory", path));
        FileUtils.ensureReadable(path, "Trusted authority certificate file " + FileUtils.getNoReadPermissionError(path));
        paths.add(path);
      });
    } catch (IOException e) {
      // Any listing failure surfaces as a configuration error naming the directory.
      throw new SecurityConfigurationException(String.format("Unable to examine the structure of the %s directory %s", TRUSTED_AUTHORITY_DIR_NAME, trustedAuthorityDirectory));
    }

    return paths;
  }

  /**
   * Returns null, so the file is ignored, when the name doesn't fit the identity pattern or the
   * validator rejects its common-name part. An accepted name must still have a valid timestamp and
   * be a readable regular file, or this throws. The greedy (.*) takes everything before the last
   * dash-timestamp, e.g. a-b-20171023T102319.jks gives common name a-b.
   */
  @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  private static PathTimestampCommonName getValidPathTimestamp(Path path, CommonNameValidator validator) {
    String filename = path.getFileName().toString();
    Matcher matcher = IDENTITY_CERTIFICATE_PATTERN.matcher(filename);
    if (!matcher.matches()) {
      return null;
    }

    String commonName = matcher.group(1);
    if (!validator.isValidFileName(commonName)) {
      return null;
    }

    String timestampString = matcher.group(2);
    LocalDateTime localDateTime = validateTimestamp(path, timestampString);
    FileUtils.ensureRegularFile(path, String.format("Found file %s which is named as an identity certificate but is a directory", path));
    FileUtils.ensureReadable(path, "Identity certificate file " + FileUtils.getNoReadPermissionError(path));
    return new PathTimestampCommonName(path, localDateTime, commonName);
  }

  /**
   * Returns the paths, the newest path and that file's common name; the newest entry decides which
   * keystore and name are used downstream.
   */
  public static IdentityCertificates getIdentityCertificates(Path identityDirectory, CommonNameValidator validator) {
    Set<PathTimestampCommonName> pathTimestampCommonNames;
    try (Stream<Path> list = Files.list(identityDirectory)) {
      pathTimestampCommonNames = list
          .map(path -> getValidPathTimestamp(path, validator))
          .filter(Objects::nonNull)
          .sorted((o1, o2) -> {
            // Sorts by descending timestamp; collecting into a LinkedHashSet keeps that order, so
            // the first element is the newest.
            if (o1.getTimestamp().isAfter(o2.getTimestamp())) {
              return -1;
            } else {
              return 1;
            }
          }).collect(Collectors.toCollection(LinkedHashSet::new));
    } catch (IOException e) {
      throw new SecurityConfigurationException(String.format("Unable to examine the structure of the %s directory %s", IDENTITY_DIR_NAME, identityDirectory));
    }

    // With a validator that doesn't require a certificate (the client one), an empty directory
    // gives an empty set with null latest path and name. getFileNameValidationError is called only
    // on the throwing branch.
    if (pathTimestampCommonNames.isEmpty()) {
      if (validator.shouldCertificateBePresent()) {
        throw new SecurityConfigurationException(
            String.format("The identity directory %s doesn't contain any valid file. %s", identityDirectory, validator.getFileNameValidationError()));
      }
      return new IdentityCertificates(Collections.emptySet(), null, null);
    }

    // The set is non-empty here, and its iteration order is newest first.
    PathTimestampCommonName latestKeystore = pathTimestampCommonNames.iterator().next();
    Path latestPath = latestKeystore.getPath();
    String latestCommonName = latestKeystore.getCommonName();
    // The returned path set is unordered; only the latest entry is kept separately.
    Set<Path> paths = pathTimestampCommonNames.stream().map(PathTimestampCommonName::getPath).collect(Collectors.toSet());

    return new IdentityCertificates(paths, latestPath, latestCommonName);
  }

  /**
   * The returned value is used for ordering. The pattern guarantees digits only, so real-date
   * checks such as day and month ranges happen here.
   */
  private static LocalDateTime validateTimestamp(Path file, String timestamp) {
    try {
      return LocalDateTime.parse(timestamp, ISO_LOCAL_DATE_TIME);
    } catch (DateTimeParseException e) {
      throw new SecurityConfigurationException(String.format("Unable to parse timestamp string %s from file %s, it must be in ISO 8601 basic format, e.g 20171023T102319", timestamp, file));
    }
  }

  /**
   * Holds what was parsed from one identity filename so sorting and selection can use the
   * timestamp and common name without parsing again.
   */
  private static class PathTimestampCommonName {
    private final Path path;
    private final LocalDateTime timestamp;
    private final String commonName;

    public PathTimestampCommonName(Path path, LocalDateTime timestamp, String commonName) {
      this.path = path;
      this.timestamp = timestamp;
      this.commonName = commonName;
    }

    public Path getPath() {
      return path;
    }

    public LocalDateTime getTimestamp() {
      return timestamp;
    }

    public String getCommonName() {
      return commonName;
    }
  }
}
