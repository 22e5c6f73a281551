/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

import java.util.List;
import java.util.Map;

import org.openrewrite.maven.tree.MavenRepository;

public class GradleBuildscript {
    private final List<MavenRepository> mavenRepositories;
    private final Map<String, GradleDependencyConfiguration> nameToConfiguration;

    public GradleBuildscript(List<MavenRepository> mavenRepositories, Map<String,
                             GradleDependencyConfiguration> nameToConfiguration) {
        this.mavenRepositories = mavenRepositories;
        this.nameToConfiguration = nameToConfiguration;
    }

    public List<MavenRepository> getMavenRepositories() {
        return mavenRepositories;
    }

    public Map<String, GradleDependencyConfiguration> getNameToConfiguration() {
        return nameToConfiguration;
    }
}
