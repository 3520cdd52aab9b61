/*
 * Buffer manager that reports an authenticated principal. Its default state map, used for pretty
 * printing, holds that principal under the single key username.
 */
package com.symelia.security;

import com.tc.net.core.BufferManager;
import com.tc.text.PrettyPrintable;

import java.util.HashMap;
import java.util.Map;

public interface AuthenticatingBufferManager extends BufferManager, PrettyPrintable {

  String getPrincipal();

  @Override
  default Map<String, Object> getStateMap() {
    Map<String, Object> result = new HashMap<>(1);
    result.put("username", getPrincipal());
    return result;
  }
}
