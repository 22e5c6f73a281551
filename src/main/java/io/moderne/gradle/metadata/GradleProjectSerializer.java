/*
 * Turns OpenRewrite Gradle project and settings markers into nested insertion-ordered maps and
 * lists keyed by field names. Both public entry points create a fresh dependency table and key
 * index and pass them through the configuration and buildscript helpers. Every resolved dependency
 * reached from any configuration therefore lands once in a single "resolvedDeps" list, and other
 * entries refer to it by position. Project configurations are walked before buildscript
 * configurations, so their dependencies take the lower indices.
 */
package io.moderne.gradle.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.gradle.marker.FeaturePreview;
import org.openrewrite.gradle.marker.GradleBuildscript;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleDependencyConstraint;
import org.openrewrite.gradle.marker.GradlePluginDescriptor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.marker.GradleSettings;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.ResolvedDependency;

/**
 * Serializes Gradle LST markers to plain maps.
 * Resolved dependencies are stored in a flat table with index-based
 * cross-references, so each unique dependency appears only once.
 */
public final class GradleProjectSerializer {
    /**
     * The class has only static members, so the constructor is private and no instance can be
     * made.
     */
    private GradleProjectSerializer() {
    }

    /**
     * The order of the puts fixes the table numbering: nameToConfiguration fills depTable first,
     * then buildscript appends whatever it has not seen yet.
     */
    public static Map<String, Object> serialize(GradleProject gp) {
        // Flat table of unique resolved dependencies, indexed for cross-referencing.
        // Key dedup prevents infinite recursion on circular dependency graphs.
        List<Map<String, Object>> depTable = new ArrayList<>();
        // Each put here is paired with an add to depTable, so every stored value is a valid
        // position in that list.
        Map<String, Integer> depIndex = new LinkedHashMap<>();

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("group", gp.getGroup());
        data.put("name", gp.getName());
        data.put("version", gp.getVersion());
        data.put("path", gp.getPath());
        data.put("plugins", serializePlugins(gp.getPlugins()));
        data.put("mavenRepositories", serializeRepositories(gp.getMavenRepositories()));
        data.put("nameToConfiguration", serializeConfigurations(gp.getNameToConfiguration(), depTable, depIndex));
        data.put("buildscript", serializeBuildscript(gp.getBuildscript(), depTable, depIndex));
        // The table is complete at this point because both passes that fill it have already
        // returned.
        data.put("resolvedDeps", depTable);
        return data;
    }

    /**
     * Produces one two-entry map per plugin in list order; an empty plugin list gives an empty
     * list.
     */
    private static List<Map<String, Object>> serializePlugins(List<GradlePluginDescriptor> plugins) {
        List<Map<String, Object>> result = new ArrayList<>(plugins.size());
        for (GradlePluginDescriptor p : plugins) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fullyQualifiedClassName", p.getFullyQualifiedClassName());
            m.put("id", p.getId());
            result.add(m);
        }
        return result;
    }

    /**
     * Copies each repository field exactly as its getter returns it; LinkedHashMap accepts null
     * values, so absent fields stay as null entries rather than missing keys.
     */
    private static List<Map<String, Object>> serializeRepositories(List<MavenRepository> repos) {
        List<Map<String, Object>> result = new ArrayList<>(repos.size());
        for (MavenRepository r : repos) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.getId());
            m.put("uri", r.getUri());
            m.put("releases", r.getReleases());
            m.put("snapshots", r.getSnapshots());
            m.put("knownToExist", r.isKnownToExist());
            m.put("username", r.getUsername());
            m.put("password", r.getPassword());
            result.add(m);
        }
        return result;
    }

    /**
     * Keys follow the iteration order of the given map, and every configuration shares the same
     * depTable, so a dependency reached from several configurations is stored only once.
     */
    private static Map<String, Object> serializeConfigurations(Map<String, GradleDependencyConfiguration> configs,
                                                                List<Map<String, Object>> depTable,
                                                                Map<String, Integer> depIndex) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, GradleDependencyConfiguration> entry : configs.entrySet()) {
            result.put(entry.getKey(), serializeConfiguration(entry.getValue(), depTable, depIndex));
        }
        return result;
    }

    private static Map<String, Object> serializeConfiguration(GradleDependencyConfiguration conf,
                                                               List<Map<String, Object>> depTable,
                                                               Map<String, Integer> depIndex) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", conf.getName());
        m.put("description", conf.getDescription());
        m.put("isTransitive", conf.isTransitive());
        m.put("isCanBeResolved", conf.isCanBeResolved());
        m.put("isCanBeConsumed", conf.isCanBeConsumed());
        m.put("isCanBeDeclared", conf.isCanBeDeclared());

        // Only configuration names are stored for extendsFrom.
        List<String> extendsFromNames = new ArrayList<>();
        // Storing names instead of nested configurations avoids copying parents again; a reader
        // resolves them through nameToConfiguration.
        for (GradleDependencyConfiguration ef : conf.getExtendsFrom()) {
            extendsFromNames.add(ef.getName());
        }
        m.put("extendsFrom", extendsFromNames);

        m.put("requested", serializeRequestedDependencies(conf.getRequested()));

        // Resolved dependencies are stored as indices into the depTable.
        List<Integer> directResolvedIndices = new ArrayList<>();
        // On its first visit a direct dependency pulls its whole transitive subtree into the
        // table, and later visits only return the existing index.
        for (ResolvedDependency dep : conf.getDirectResolved()) {
            directResolvedIndices.add(collectResolvedDep(dep, depTable, depIndex));
        }
        m.put("directResolved", directResolvedIndices);

        m.put("exceptionType", conf.getExceptionType());
        m.put("message", conf.getExceptionMessage());
        m.put("constraints", serializeConstraints(conf.getConstraints()));
        m.put("attributes", conf.getAttributes());
        return m;
    }

    private static List<Map<String, Object>> serializeRequestedDependencies(List<Dependency> deps) {
        List<Map<String, Object>> result = new ArrayList<>(deps.size());
        for (Dependency d : deps) {
            result.add(serializeRequestedDependency(d));
        }
        return result;
    }

    /**
     * Used both for a configuration's requested list and for the requested field of resolved table
     * entries, so the two share one shape.
     */
    private static Map<String, Object> serializeRequestedDependency(Dependency dep) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groupId", dep.getGroupId());
        m.put("artifactId", dep.getArtifactId());
        m.put("version", dep.getVersion());
        m.put("classifier", dep.getClassifier());
        m.put("type", dep.getType());
        m.put("scope", dep.getScope());
        m.put("exclusions", serializeExclusions(dep.getExclusions()));
        m.put("optional", dep.getOptional());
        m.put("attributes", dep.getAttributes());
        return m;
    }

    private static List<Map<String, Object>> serializeExclusions(List<GroupArtifact> exclusions) {
        List<Map<String, Object>> result = new ArrayList<>(exclusions.size());
        for (GroupArtifact ga : exclusions) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("groupId", ga.getGroupId());
            m.put("artifactId", ga.getArtifactId());
            result.add(m);
        }
        return result;
    }

    /**
     * Builds group:artifact:version and appends type only when it is set and not "jar", then
     * classifier when set. For example, org.a, b, 1.0, type jar and no classifier give
     * "org.a:b:1.0", while type pom with classifier tests gives "org.a:b:1.0:pom:tests".
     * Dependencies that differ only in fields outside this key, such as optional or requested,
     * collapse into whichever one is seen first.
     */
    private static String depKey(ResolvedDependency dep) {
        StringBuilder key = new StringBuilder();
        key.append(dep.getGroupId()).append(':').append(dep.getArtifactId()).append(':').append(dep.getVersion());
        if (dep.getType() != null && !"jar".equals(dep.getType())) {
            key.append(':').append(dep.getType());
        }
        if (dep.getClassifier() != null) {
            key.append(':').append(dep.getClassifier());
        }
        return key.toString();
    }

    /**
     * Returns the table position for dep, adding it and all its descendants depth first when the
     * key is new. The entry map is filled only after all children have been indexed.
     */
    private static int collectResolvedDep(ResolvedDependency dep,
                                           List<Map<String, Object>> depTable,
                                           Map<String, Integer> depIndex) {
        String key = depKey(dep);
        Integer existing = depIndex.get(key);
        if (existing != null) {
            return existing;
        }

        // Claim the slot before recursing to avoid stack overflow on circular deps.
        int index = depTable.size();
        depIndex.put(key, index);
        // The null placeholder stays until the set below replaces it. A cycle that reaches this
        // key meanwhile gets this index from the lookup above. For example, with A depending on B
        // and B on A, A takes 0 and B takes 1. B then finds A already at 0, so B's deps become [0]
        // and A's become [1].
        depTable.add(null);

        List<Integer> childIndices = new ArrayList<>();
        for (ResolvedDependency child : dep.getDependencies()) {
            childIndices.add(collectResolvedDep(child, depTable, depIndex));
        }

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("groupId", dep.getGroupId());
        entry.put("artifactId", dep.getArtifactId());
        entry.put("version", dep.getVersion());
        entry.put("type", dep.getType());
        entry.put("classifier", dep.getClassifier());
        entry.put("optional", dep.getOptional());
        // The requested key is left out entirely, not set to null, when the resolved dependency
        // carries no requested dependency.
        if (dep.getRequested() != null) {
            entry.put("requested", serializeRequestedDependency(dep.getRequested()));
        }
        entry.put("deps", childIndices);

        // A set is used rather than an add because the children were appended after this index was
        // reserved, so this slot is no longer at the end.
        depTable.set(index, entry);
        return index;
    }

    /**
     * Copies each constraint field as returned; rejectedVersions goes in as the getter's own
     * value, not a converted list.
     */
    private static List<Map<String, Object>> serializeConstraints(List<GradleDependencyConstraint> constraints) {
        List<Map<String, Object>> result = new ArrayList<>(constraints.size());
        for (GradleDependencyConstraint c : constraints) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("groupId", c.getGroupId());
            m.put("artifactId", c.getArtifactId());
            m.put("requiredVersion", c.getRequiredVersion());
            m.put("preferredVersion", c.getPreferredVersion());
            m.put("strictVersion", c.getStrictVersion());
            m.put("branch", c.getBranch());
            m.put("reason", c.getReason());
            m.put("rejectedVersions", c.getRejectedVersions());
            result.add(m);
        }
        return result;
    }

    /**
     * Receives the caller's table and index, so a buildscript dependency with the same key as a
     * project dependency reuses that entry's index.
     */
    private static Map<String, Object> serializeBuildscript(GradleBuildscript bs,
                                                             List<Map<String, Object>> depTable,
                                                             Map<String, Integer> depIndex) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mavenRepositories", serializeRepositories(bs.getMavenRepositories()));
        m.put("nameToConfiguration", serializeConfigurations(bs.getNameToConfiguration(), depTable, depIndex));
        return m;
    }

    /**
     * Settings start their own empty table, so these indices are independent of any project
     * serialized with serialize.
     */
    public static Map<String, Object> serializeSettings(GradleSettings gs) {
        List<Map<String, Object>> depTable = new ArrayList<>();
        Map<String, Integer> depIndex = new LinkedHashMap<>();

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("plugins", serializePlugins(gs.getPlugins()));
        data.put("featurePreviews", serializeFeaturePreviews(gs.getFeaturePreviews()));
        data.put("buildscript", serializeBuildscript(gs.getBuildscript(), depTable, depIndex));
        data.put("resolvedDeps", depTable);
        return data;
    }

    /**
     * Result keys come from the given map, while each value also records the preview's own name,
     * active flag and enabled value.
     */
    private static Map<String, Object> serializeFeaturePreviews(Map<String, FeaturePreview> previews) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, FeaturePreview> entry : previews.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", entry.getValue().getName());
            m.put("active", entry.getValue().isActive());
            m.put("enabled", entry.getValue().getEnabled());
            result.put(entry.getKey(), m);
        }
        return result;
    }
}
