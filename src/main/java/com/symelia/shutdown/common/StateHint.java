/*
 * Node role a partial shutdown targets; EITHER adds no role flag.
 */
package com.symelia.shutdown.common;

public enum StateHint {
  EITHER,
  PASSIVE,
  ACTIVE
}
