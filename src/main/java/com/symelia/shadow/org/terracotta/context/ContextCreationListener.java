package com.symelia.shadow.org.terracotta.context;

/**
 * A basic context creation callback.
 */
public interface ContextCreationListener {

  /**
   * Context creation callback.
   *
   * @param context newly created {@code Context}
   */
  void contextCreated(Object context);
}
