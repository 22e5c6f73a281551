/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.maven.tree;

import java.util.List;
import java.util.Map;

/**
 * Holds one requested dependency's coordinates, classifier, type, scope, exclusions, optional flag
 * and attributes in final fields that the constructor sets as passed, with no checks, and the
 * getters return unchanged.
 */
public class Dependency {
    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String classifier;
    private final String type;
    private final String scope;
    private final List<GroupArtifact> exclusions;
    private final boolean optional;
    private final Map<String, String> attributes;

    public Dependency(String groupId, String artifactId, String version, String classifier, String type, String scope,
                      List<GroupArtifact> exclusions, boolean optional, Map<String, String> attributes) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.classifier = classifier;
        this.type = type;
        this.scope = scope;
        this.exclusions = exclusions;
        this.optional = optional;
        this.attributes = attributes;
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

    public String getClassifier() {
        return classifier;
    }

    public String getType() {
        return type;
    }

    public String getScope() {
        return scope;
    }

    public List<GroupArtifact> getExclusions() {
        return exclusions;
    }

    public boolean getOptional() {
        return optional;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
