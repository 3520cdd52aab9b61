package com.symelia.shadow.org.terracotta.context;

/**
 * A node of the context tree.
 */
public interface TreeNode {
}
