/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

import java.util.List;

public class GradleDependencyConstraint {
    private final String groupId;
    private final String artifactId;
    private final String requiredVersion;
    private final String preferredVersion;
    private final String strictVersion;
    private final String branch;
    private final String reason;
    private final List<String> rejectedVersions;

    public GradleDependencyConstraint(String groupId, String artifactId, String requiredVersion,
                                      String preferredVersion, String strictVersion, String branch, String reason,
                                      List<String> rejectedVersions) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.requiredVersion = requiredVersion;
        this.preferredVersion = preferredVersion;
        this.strictVersion = strictVersion;
        this.branch = branch;
        this.reason = reason;
        this.rejectedVersions = rejectedVersions;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getRequiredVersion() {
        return requiredVersion;
    }

    public String getPreferredVersion() {
        return preferredVersion;
    }

    public String getStrictVersion() {
        return strictVersion;
    }

    public String getBranch() {
        return branch;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getRejectedVersions() {
        return rejectedVersions;
    }
}
