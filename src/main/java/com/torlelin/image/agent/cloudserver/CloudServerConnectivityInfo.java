/*
 * Carries one snapshot of the cloud server connection: a status, an optional error, the server
 * address, the visible projects and the chosen project, all fixed at construction since there are
 * no setters. The shorter constructors chain to the full one and pass null for the values they
 * omit, and createDisconnected builds the state used when no server is defined. Callers read it
 * through the getters, isConnected and getErrorMessage, which turns the error into user-facing
 * text.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;
import java.util.Optional;

public class CloudServerConnectivityInfo {

    /**
     * These initial values are always replaced, since every constructor ends in the five-argument
     * one, which assigns all fields.
     */
    private CloudServerConnectionStatus status = CloudServerConnectionStatus.NEED_TO_CHECK_CONNECTION;
    private CloudServerConnectionError error = null;
    private String cloudServerAddress;
    private Collection<CloudServerProjectInfo> projects;
    private CloudServerProjectInfo selectedProject;

    public CloudServerConnectivityInfo(CloudServerConnectionStatus status, CloudServerConnectionError error, String cloudServerAddress, Collection<CloudServerProjectInfo> projects, CloudServerProjectInfo selectedProject) {
        this.status = status;
        this.error = error;
        this.cloudServerAddress = cloudServerAddress;
        this.projects = projects;
        this.selectedProject = selectedProject;
    }

    public CloudServerConnectivityInfo(CloudServerConnectionStatus status, CloudServerConnectionError error) {
        this(status, error, null);
    }

    public CloudServerConnectivityInfo(CloudServerConnectionStatus status, CloudServerConnectionError error, String cloudServerAddress) {
        this(status, error, cloudServerAddress, null, null);
    }

    public static CloudServerConnectivityInfo createDisconnected() {
        return new CloudServerConnectivityInfo(CloudServerConnectionStatus.DISCONNECTED, CloudServerConnectionError.CLOUD_SERVER_NOT_DEFINED);
    }

    public CloudServerProjectInfo getSelectedProject() {
        return selectedProject;
    }

    /**
     * Waiting for a project choice still counts as connected, so only CONNECTED and
     * NEED_TO_SELECT_PROJECT return true.
     */
    public boolean isConnected() {
        return (status == CloudServerConnectionStatus.CONNECTED) || (status == CloudServerConnectionStatus.NEED_TO_SELECT_PROJECT);
    }

    public String getCloudServerAddress() {
        return cloudServerAddress;
    }

    public CloudServerConnectionStatus getStatus() {
        return status;
    }

    public CloudServerConnectionError getError() {
        return error;
    }

    public Collection<CloudServerProjectInfo> getProjects() {
        return projects;
    }

    /**
     * Returns "" for a null error, for GENERAL_FAILURE (which breaks out of the switch) and for
     * any value with no case; each other listed error maps to a fixed message.
     */
    public String getErrorMessage() {
        if (error == null) {
            return "";
        }
        switch (error) {
            case GENERAL_FAILURE:
                break;
            case BAD_CREDENTIALS:
                return "Bad Credentials. Please use correct username and password.";
            case ACCOUNT_TEMPORARY:
                return "Account is not activated. Please activate account in Cloud Web Portal.";
            case ACCOUNT_EXPIRED:
                return "Account is expired. Please change password in Cloud Web Portal.";
            case ACCOUNT_LOCKED:
                return "Account is locked. Please contact your Cloud Administrator.";
            case CLOUD_SERVER_NOT_DEFINED:
                return "Cloud Server is not defined.";
            case ACCOUNT_NEEDS_ADMIN_PACKAGE:
                return "This Account requires an admin package license. Please contact your Cloud Administrator";
            case NOT_ASSIGNED_TO_PROJECT:
                return "You are not assigned to project. Please contact cloud administrator.";
            case SECURITY_EXCEPTION:
                return "Error establishing secure connection. Please check that your certificate details are valid.";
        }
        return "";
    }

    /**
     * A null or empty id yields "" before projects is touched; otherwise projects must be
     * non-null, and the name of any project whose id equals projectId is returned, or "" when none
     * matches.
     */
    public String getProjectName(String projectId) {
        Collection<CloudServerProjectInfo> projects = getProjects();
        if (projectId == null || projectId.isEmpty()) {
            return "";
        }

        Optional<CloudServerProjectInfo> optProj = projects.stream().filter(p -> p.getId().equals(projectId)).findAny();
        return optProj.isPresent() ? optProj.get().getName() : "";
    }
}
