/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It reads the
 * live Gradle model of a project into the marker types, with only the entry point that the plugin
 * calls. It runs on Gradle 4.4 and later: API that an older Gradle lacks is caught.
 */
package org.openrewrite.gradle.marker;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.DependencyArtifact;
import org.gradle.api.artifacts.DependencyConstraint;
import org.gradle.api.artifacts.ExcludeRule;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.VersionConstraint;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ComponentSelector;
import org.gradle.api.artifacts.component.ModuleComponentSelector;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.artifacts.repositories.PasswordCredentials;
import org.gradle.api.artifacts.result.DependencyResult;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.gradle.api.artifacts.result.ResolvedDependencyResult;
import org.gradle.api.artifacts.result.UnresolvedDependencyResult;
import org.gradle.api.attributes.Attribute;
import org.gradle.api.attributes.AttributeContainer;
import org.gradle.api.initialization.dsl.ScriptHandler;
import org.gradle.api.plugins.PluginContainer;
import org.gradle.api.provider.Provider;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.ResolvedDependency;

public final class GradleProjectBuilder {
    private GradleProjectBuilder() {
    }

    public static GradleProject gradleProject(Project project) {
        return new GradleProject(String.valueOf(project.getGroup()), project.getName(),
                String.valueOf(project.getVersion()), project.getPath(),
                plugins(project.getPlugins()),
                mavenRepositories(project.getRepositories()),
                configurations(project.getConfigurations()),
                buildscript(project.getBuildscript()));
    }

    static List<GradlePluginDescriptor> plugins(PluginContainer plugins) {
        List<GradlePluginDescriptor> result = new ArrayList<>();
        for (Plugin<?> plugin : plugins) {
            result.add(new GradlePluginDescriptor(plugin.getClass().getName(), pluginId(plugin.getClass())));
        }
        return result;
    }

    /**
     * A plugin id is registered as META-INF/gradle-plugins/&lt;id&gt;.properties, whose
     * implementation-class names the plugin, in the jar that holds the class. Null when there is
     * none.
     */
    private static String pluginId(Class<?> pluginClass) {
        String prefix = "META-INF/gradle-plugins/";
        try (JarFile jar = new JarFile(
                new File(pluginClass.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".properties")) {
                    Properties properties = new Properties();
                    try (InputStream in = jar.getInputStream(entry)) {
                        properties.load(in);
                    }
                    if (pluginClass.getName().equals(properties.getProperty("implementation-class"))) {
                        String name = entry.getName();
                        return name.substring(prefix.length(), name.length() - ".properties".length());
                    }
                }
            }
        } catch (Exception e) {
            // Not loaded from a jar, so no id is registered for it
        }
        return null;
    }

    static GradleBuildscript buildscript(ScriptHandler buildscript) {
        return new GradleBuildscript(mavenRepositories(buildscript.getRepositories()),
                configurations(buildscript.getConfigurations()));
    }

    private static List<MavenRepository> mavenRepositories(RepositoryHandler repositories) {
        List<MavenRepository> result = new ArrayList<>();
        for (ArtifactRepository repository : repositories) {
            if (!(repository instanceof MavenArtifactRepository)) {
                continue;
            }
            URI uri = ((MavenArtifactRepository) repository).getUrl();
            String username = null;
            String password = null;
            try {
                // getCredentials() would create empty credentials, so the configured ones are read
                // instead: a Credentials value in older Gradle, a Property of one in newer.
                Object credentials = repository.getClass().getMethod("getConfiguredCredentials").invoke(repository);
                if (credentials instanceof Provider) {
                    credentials = ((Provider<?>) credentials).getOrNull();
                }
                if (credentials instanceof PasswordCredentials) {
                    username = ((PasswordCredentials) credentials).getUsername();
                    password = ((PasswordCredentials) credentials).getPassword();
                }
            } catch (ReflectiveOperationException ignore) {
                // A repository implementation without configured credentials
            }
            // Gradle takes releases and snapshots from any Maven repository whose content is not
            // filtered. A local folder is known to exist when it is there; a remote one is taken
            // as declared.
            result.add(new MavenRepository(repository.getName(), uri.toString(), true, true,
                    !"file".equals(uri.getScheme()) || new File(uri).exists(), username, password));
        }
        return result;
    }

    private static Map<String, GradleDependencyConfiguration> configurations(ConfigurationContainer configurations) {
        Map<String, GradleDependencyConfiguration> result = new TreeMap<>();
        for (Configuration configuration : configurations) {
            configuration(configuration, result);
        }
        return result;
    }

    /**
     * Parents come first, so each configuration's extendsFrom holds the same objects as the map.
     */
    private static GradleDependencyConfiguration configuration(Configuration conf,
                                                               Map<String, GradleDependencyConfiguration> done) {
        GradleDependencyConfiguration existing = done.get(conf.getName());
        if (existing != null) {
            return existing;
        }
        List<GradleDependencyConfiguration> extendsFrom = new ArrayList<>();
        for (Configuration parent : conf.getExtendsFrom()) {
            extendsFrom.add(configuration(parent, done));
        }

        List<Dependency> requested = new ArrayList<>();
        for (org.gradle.api.artifacts.Dependency dependency : conf.getDependencies()) {
            if (dependency instanceof ModuleDependency) {
                requested.add(requested((ModuleDependency) dependency, conf.getName()));
            }
        }

        List<ResolvedDependency> directResolved = new ArrayList<>();
        Throwable failure = null;
        if (conf.isCanBeResolved()) {
            try {
                Map<ComponentIdentifier, ResolvedDependency> seen = new HashMap<>();
                ResolvedComponentResult root = conf.getIncoming().getResolutionResult().getRoot();
                for (DependencyResult dependency : root.getDependencies()) {
                    if (dependency instanceof ResolvedDependencyResult) {
                        directResolved.add(resolved((ResolvedDependencyResult) dependency, seen));
                    } else {
                        failure = ((UnresolvedDependencyResult) dependency).getFailure();
                    }
                }
            } catch (RuntimeException e) {
                failure = e;
            }
        }

        boolean canBeDeclared;
        try {
            canBeDeclared = conf.isCanBeDeclared();
        } catch (NoSuchMethodError e) {
            // Before Gradle 8.2 every configuration takes declared dependencies
            canBeDeclared = true;
        }

        List<GradleDependencyConstraint> constraints = new ArrayList<>();
        try {
            for (DependencyConstraint c : conf.getDependencyConstraints()) {
                VersionConstraint v = c.getVersionConstraint();
                constraints.add(new GradleDependencyConstraint(c.getGroup(), c.getName(), v.getRequiredVersion(),
                        v.getPreferredVersion(), v.getStrictVersion(), v.getBranch(), c.getReason(),
                        v.getRejectedVersions()));
            }
        } catch (NoSuchMethodError e) {
            // Before Gradle 4.6 a configuration has no dependency constraints
        }

        GradleDependencyConfiguration result = new GradleDependencyConfiguration(conf.getName(),
                conf.getDescription(), conf.isTransitive(), conf.isCanBeResolved(), conf.isCanBeConsumed(),
                canBeDeclared, extendsFrom, requested, directResolved,
                failure == null ? null : failure.getClass().getName(),
                failure == null ? null : failure.getMessage(),
                constraints, attributes(conf.getAttributes()));
        done.put(conf.getName(), result);
        return result;
    }

    private static Dependency requested(ModuleDependency dependency, String scope) {
        String classifier = null;
        String type = null;
        for (DependencyArtifact artifact : dependency.getArtifacts()) {
            classifier = artifact.getClassifier();
            type = artifact.getType();
        }
        List<GroupArtifact> exclusions = new ArrayList<>();
        for (ExcludeRule rule : dependency.getExcludeRules()) {
            exclusions.add(new GroupArtifact(rule.getGroup(), rule.getModule()));
        }
        Map<String, String> attributes;
        try {
            attributes = attributes(dependency.getAttributes());
        } catch (NoSuchMethodError e) {
            // Before Gradle 4.8 a dependency has no attributes
            attributes = Collections.emptyMap();
        }
        // Gradle has no optional dependencies.
        return new Dependency(dependency.getGroup(), dependency.getName(), dependency.getVersion(), classifier, type,
                scope, exclusions, false, attributes);
    }

    /**
     * One object per resolved component, so a component reached twice, or through a cycle, is
     * the same object.
     */
    private static ResolvedDependency resolved(ResolvedDependencyResult result,
                                               Map<ComponentIdentifier, ResolvedDependency> seen) {
        ResolvedComponentResult component = result.getSelected();
        ResolvedDependency existing = seen.get(component.getId());
        if (existing != null) {
            return existing;
        }
        ComponentSelector selector = result.getRequested();
        Dependency requested = null;
        if (selector instanceof ModuleComponentSelector) {
            ModuleComponentSelector module = (ModuleComponentSelector) selector;
            requested = new Dependency(module.getGroup(), module.getModule(), module.getVersion(), null, null, null,
                    Collections.<GroupArtifact>emptyList(), false, Collections.<String, String>emptyMap());
        }
        ModuleVersionIdentifier id = component.getModuleVersion();
        List<ResolvedDependency> dependencies = new ArrayList<>();
        ResolvedDependency resolved = new ResolvedDependency(id.getGroup(), id.getName(), id.getVersion(), null, null,
                false, requested, dependencies);
        seen.put(component.getId(), resolved);
        for (DependencyResult dependency : component.getDependencies()) {
            if (dependency instanceof ResolvedDependencyResult) {
                dependencies.add(resolved((ResolvedDependencyResult) dependency, seen));
            }
        }
        return resolved;
    }

    private static Map<String, String> attributes(AttributeContainer container) {
        Map<String, String> result = new TreeMap<>();
        for (Attribute<?> key : container.keySet()) {
            result.put(key.getName(), String.valueOf(container.getAttribute(key)));
        }
        return result;
    }
}
