/*
 * Holds an overall DetailedErrorCode, the per-server errors and an optional cluster name, and
 * renders them as a multi-line report in toString. The list is stored as given, so the getter
 * returns the caller's list itself.
 */
package com.symelia.tools.clustertool.result;

import com.symelia.tools.clustertool.exceptions.DetailedErrorCode;
import com.symelia.tools.clustertool.exceptions.DetailedErrorStatus;
import com.symelia.tools.clustertool.exceptions.ServerError;

import java.util.List;

public class DefaultDetailedErrorStatus implements DetailedErrorStatus {

    private final List<ServerError> serverErrorList;
    private final DetailedErrorCode overallErrorCode;
    private final String clusterName;

    public DefaultDetailedErrorStatus(List<ServerError> serverErrorList, DetailedErrorCode overallErrorCode, String clusterName) {
        this.serverErrorList = serverErrorList;
        this.overallErrorCode = overallErrorCode;
        // A null cluster name becomes empty, and toString treats an empty name as no name.
        this.clusterName = clusterName == null ? "" : clusterName;
    }

    @Override
    public DetailedErrorCode getOverallStatusCode() {
        return overallErrorCode;
    }

    @Override
    public List<ServerError> getServerSpecificError() {
        return serverErrorList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(overallErrorCode.getMessage());
        // With no server errors, only the message is printed. Example for cluster c1 with one
        // error: the message, then "Detailed Error Status for Cluster `c1` :", then the error
        // indented by three spaces, each on its own line.
        if (!serverErrorList.isEmpty()) {
            sb.append(System.lineSeparator()).append("Detailed Error Status");
            if (!clusterName.isEmpty()) {
                sb.append(" for Cluster `").append(clusterName).append("` :");
            } else {
                sb.append(" :");
            }
            serverErrorList.forEach(se -> sb.append(System.lineSeparator()).append("   ").append(se));
        }
        return sb.toString();
    }
}
