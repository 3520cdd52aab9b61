/*
 * Checks PlatformPersistenceConfigExtractor on a small tc-config: its XPath expression selects
 * nodes from the parsed document, and extractConfigFromNodes turns each platform-persistence
 * element into a PLATFORM_PERSISTENCE config holding its data-directory-id, in document order.
 */
package com.symelia.tools.config.extractors;

import com.symelia.tools.config.Stripe;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;

public class PlatformPersistenceConfigExtractorTest {

  @Test
  public void readsTheDataDirectoryOfEachPlatformPersistence() throws Exception {
    String tcConfig = "<tc-config><plugins><service><platform-persistence data-directory-id=\"root\"/></service>"
        + "<service><platform-persistence data-directory-id=\"data\"/></service><service><other data-directory-id=\"x\"/></service></plugins></tc-config>";
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(tcConfig.getBytes(StandardCharsets.UTF_8)));
    PlatformPersistenceConfigExtractor extractor = new PlatformPersistenceConfigExtractor();
    // The extractor supplies only the expression; the test evaluates it itself, as a NODESET.
    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(extractor.getXPathExpression(), document, XPathConstants.NODESET);

    List<Stripe.Config> configs = extractor.extractConfigFromNodes(nodes);
    // The element named other also has a data-directory-id but is not selected, so two configs
    // remain: root, then data.
    assertEquals(2, configs.size());
    assertEquals(Stripe.ConfigType.PLATFORM_PERSISTENCE, configs.get(0).getType());
    assertEquals("root", configs.get(0).getValue());
    assertEquals("data", configs.get(1).getValue());
  }
}
