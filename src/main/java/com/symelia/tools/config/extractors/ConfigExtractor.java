package com.symelia.tools.config.extractors;

import com.symelia.tools.config.Stripe;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one kind of stripe configuration from the nodes that its XPath expression matches in a
 * tc-config document.
 */
public abstract class ConfigExtractor {

  public abstract String getXPathExpression();

  protected abstract Stripe.ConfigType getConfigType();

  protected abstract String getAttributeName();

  /**
   * One Config per matched element, its value the element's attribute; other nodes are skipped.
   */
  public List<Stripe.Config> extractConfigFromNodes(NodeList nodes) {
    List<Stripe.Config> configs = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element) {
        configs.add(new Stripe.Config(getConfigType(), ((Element) node).getAttribute(getAttributeName())));
      }
    }
    return configs;
  }
}
