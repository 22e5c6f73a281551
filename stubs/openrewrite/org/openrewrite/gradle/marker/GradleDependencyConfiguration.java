/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

import java.util.List;
import java.util.Map;

import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.ResolvedDependency;

public class GradleDependencyConfiguration {
    private final String name;
    private final String description;
    private final boolean transitive;
    private final boolean canBeResolved;
    private final boolean canBeConsumed;
    private final boolean canBeDeclared;
    private final List<GradleDependencyConfiguration> extendsFrom;
    private final List<Dependency> requested;
    private final List<ResolvedDependency> directResolved;
    private final String exceptionType;
    private final String exceptionMessage;
    private final List<GradleDependencyConstraint> constraints;
    private final Map<String, String> attributes;

    public GradleDependencyConfiguration(String name, String description, boolean transitive, boolean canBeResolved,
                                         boolean canBeConsumed, boolean canBeDeclared,
                                         List<GradleDependencyConfiguration> extendsFrom, List<Dependency> requested,
                                         List<ResolvedDependency> directResolved, String exceptionType,
                                         String exceptionMessage, List<GradleDependencyConstraint> constraints,
                                         Map<String, String> attributes) {
        this.name = name;
        this.description = description;
        this.transitive = transitive;
        this.canBeResolved = canBeResolved;
        this.canBeConsumed = canBeConsumed;
        this.canBeDeclared = canBeDeclared;
        this.extendsFrom = extendsFrom;
        this.requested = requested;
        this.directResolved = directResolved;
        this.exceptionType = exceptionType;
        this.exceptionMessage = exceptionMessage;
        this.constraints = constraints;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isTransitive() {
        return transitive;
    }

    public boolean isCanBeResolved() {
        return canBeResolved;
    }

    public boolean isCanBeConsumed() {
        return canBeConsumed;
    }

    public boolean isCanBeDeclared() {
        return canBeDeclared;
    }

    public List<GradleDependencyConfiguration> getExtendsFrom() {
        return extendsFrom;
    }

    public List<Dependency> getRequested() {
        return requested;
    }

    public List<ResolvedDependency> getDirectResolved() {
        return directResolved;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public List<GradleDependencyConstraint> getConstraints() {
        return constraints;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
