package com.symelia.shadow.org.terracotta.context;

import java.util.Map;

/**
 * Pairs a context type with its named attribute values.
 */
public interface ContextElement {

  /**
   * Identifies the context type carrying this element.
   *
   * @return context element type
   */
  Class<?> identifier();

  /**
   * All attributes in this context element.
   *
   * @return map of all attributes
   */
  Map<String, Object> attributes();

}
