/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

import java.util.List;
import java.util.Map;

import org.openrewrite.maven.tree.MavenRepository;

public class GradleProject {
    private final String group;
    private final String name;
    private final String version;
    private final String path;
    private final List<GradlePluginDescriptor> plugins;
    private final List<MavenRepository> mavenRepositories;
    private final Map<String, GradleDependencyConfiguration> nameToConfiguration;
    private final GradleBuildscript buildscript;

    public GradleProject(String group, String name, String version, String path, List<GradlePluginDescriptor> plugins,
                         List<MavenRepository> mavenRepositories, Map<String,
                         GradleDependencyConfiguration> nameToConfiguration, GradleBuildscript buildscript) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.path = path;
        this.plugins = plugins;
        this.mavenRepositories = mavenRepositories;
        this.nameToConfiguration = nameToConfiguration;
        this.buildscript = buildscript;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public List<GradlePluginDescriptor> getPlugins() {
        return plugins;
    }

    public List<MavenRepository> getMavenRepositories() {
        return mavenRepositories;
    }

    public Map<String, GradleDependencyConfiguration> getNameToConfiguration() {
        return nameToConfiguration;
    }

    public GradleBuildscript getBuildscript() {
        return buildscript;
    }
}
