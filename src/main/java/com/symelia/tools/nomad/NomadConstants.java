/*
 * Holds the bean name "Nomad" as an implicitly public static final constant.
 */
package com.symelia.tools.nomad;

public interface NomadConstants {
    String NOMAD_BEAN_NAME = "Nomad";
}
