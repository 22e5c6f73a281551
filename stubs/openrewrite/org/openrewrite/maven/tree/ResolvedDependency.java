/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.maven.tree;

import java.util.List;

public class ResolvedDependency {
    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String type;
    private final String classifier;
    private final boolean optional;
    private final Dependency requested;
    private final List<ResolvedDependency> dependencies;

    public ResolvedDependency(String groupId, String artifactId, String version, String type, String classifier,
                              boolean optional, Dependency requested, List<ResolvedDependency> dependencies) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.type = type;
        this.classifier = classifier;
        this.optional = optional;
        this.requested = requested;
        this.dependencies = dependencies;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getClassifier() {
        return classifier;
    }

    public boolean getOptional() {
        return optional;
    }

    public Dependency getRequested() {
        return requested;
    }

    public List<ResolvedDependency> getDependencies() {
        return dependencies;
    }
}
