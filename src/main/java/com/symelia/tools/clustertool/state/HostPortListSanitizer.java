/*
 * Completes host entries into host:port strings; CONTAINS_PORT matches entries already ending in a
 * colon and digits.
 */
package com.symelia.tools.clustertool.state;

import java.util.List;

public interface HostPortListSanitizer {
  String CONTAINS_PORT = ".*:[0-9]+$";
  List<String> sanitizeHostPortList(List<String> givenHostPortList);
}
