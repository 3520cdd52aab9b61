/*
 * Function type that maps one expected directory structure to another.
 */
package com.symelia.security;

import java.util.function.Function;

public interface ExpectedStructureAdjuster extends Function<ExpectedSecurityRootDirectoryStructure, ExpectedSecurityRootDirectoryStructure> {}
