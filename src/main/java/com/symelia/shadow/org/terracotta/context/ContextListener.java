package com.symelia.shadow.org.terracotta.context;

/**
 * A context tree change listener.
 */
public interface ContextListener {

  /**
   * Notification of an addition to the tree.
   *
   * @param parent parent context
   * @param graph  new graph
   */
  void graphAdded(TreeNode parent, TreeNode graph);

  /**
   * Notification of a removal in the tree.
   *
   * @param parent         parent context
   * @param removedContext removed context
   */
  void graphRemoved(TreeNode parent, TreeNode removedContext);
}
