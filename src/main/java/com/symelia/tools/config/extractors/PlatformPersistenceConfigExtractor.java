/*
 * Fills in three hooks of ConfigExtractor: the XPath to the platform-persistence service plugin
 * under tc-config, the data-directory-id attribute to read there, and PLATFORM_PERSISTENCE as the
 * Stripe config type.
 */
package com.symelia.tools.config.extractors;

import com.symelia.tools.config.Stripe;

public class PlatformPersistenceConfigExtractor extends ConfigExtractor {

  private static final String FRS_ENABLED_EXP = "/tc-config/plugins/service/platform-persistence";
  private static final String DATA_DIRECTORY_ID_ATTR = "data-directory-id";

  @Override
  public String getXPathExpression() {
    return FRS_ENABLED_EXP;
  }

  @Override
  protected Stripe.ConfigType getConfigType() {
    return Stripe.ConfigType.PLATFORM_PERSISTENCE;
  }

  @Override
  protected String getAttributeName() {
    return DATA_DIRECTORY_ID_ATTR;
  }

}
