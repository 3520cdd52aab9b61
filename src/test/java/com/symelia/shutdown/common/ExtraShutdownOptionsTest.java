/*
 * Checks that shutdown options render as one token joined by :-:, turn back into space-separated
 * flags, and that an empty builder renders as an empty string.
 */
package com.symelia.shutdown.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExtraShutdownOptionsTest {

  @Test
  public void textFormTravelsAsOneTokenAndReadsBack() {
    ExtraShutdownOptions options = ExtraShutdownOptions.builder().doRestart().immediateShutdown().partial("n1").passiveHint().build();
    assertEquals("-r:-:-i:-:-n:-:n1:-:-p", options.toString());
    assertEquals("-r -i -n n1 -p", ExtraShutdownOptions.delimitedToSpace(options.toString()));
    // partialShutdownBuilder keeps the forced flag of the options it starts from and adds -n with
    // the node name.
    assertEquals("-f:-:-n:-:n2:-:-a",
        ExtraShutdownOptions.partialShutdownBuilder(ExtraShutdownOptions.builder().forcedShutdown().build(), "n2").activeHint().build().toString());
    assertEquals("", ExtraShutdownOptions.builder().build().toString());
  }
}
