/*
 * Builds a GradleProject by hand, with a cycle between two dependencies and a buildscript
 * classpath that repeats one of them. It then serializes the project and checks that each resolved
 * dependency lands once in the shared resolvedDeps table and is referred to by index.
 */
package io.moderne.gradle.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openrewrite.gradle.marker.GradleBuildscript;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.ResolvedDependency;

class GradleProjectSerializerTest {
    @Test
    @SuppressWarnings("unchecked")
    void resolvedDependenciesShareOneTable() {
        Dependency requestedB = new Dependency("g", "b", "1", null, null, null, Collections.emptyList(), false,
                Collections.emptyMap());
        // Kept mutable and filled after b exists, since b's own dependency list already needs a.
        List<ResolvedDependency> aDeps = new ArrayList<>();
        ResolvedDependency a = new ResolvedDependency("g", "a", "1", "jar", null, false, null, aDeps);
        ResolvedDependency b = new ResolvedDependency("g", "b", "1", null, null, false, requestedB,
                Collections.singletonList(a));
        // A cycle: a -> b -> a
        aDeps.add(b);
        // Same group, artifact and version as a but with a null type; aPom differs from it only by
        // the pom type.
        ResolvedDependency aWithoutType = new ResolvedDependency("g", "a", "1", null, null, false, null,
                Collections.emptyList());
        ResolvedDependency aPom = new ResolvedDependency("g", "a", "1", "pom", null, false, null,
                Collections.emptyList());

        GradleProject project = new GradleProject("g", "p", "1", ":p", Collections.emptyList(),
                Collections.emptyList(),
                Collections.singletonMap("compileClasspath", configuration("compileClasspath", a, b)),
                new GradleBuildscript(Collections.emptyList(),
                        Collections.singletonMap("classpath", configuration("classpath", aWithoutType, aPom))));

        Map<String, Object> data = GradleProjectSerializer.serialize(project);

        List<Map<String, Object>> table = (List<Map<String, Object>>) data.get("resolvedDeps");
        // Three rows: a, b and aPom, because aWithoutType reuses a's row.
        assertEquals(3, table.size());
        Map<String, Object> compileClasspath =
                (Map<String, Object>) ((Map<String, Object>) data.get("nameToConfiguration")).get("compileClasspath");
        // Indices follow first appearance: a becomes 0 and b becomes 1.
        assertEquals(List.of(0, 1), compileClasspath.get("directResolved"));
        // The cycle comes back as indices, with row 0 listing 1 and row 1 listing 0.
        assertEquals(List.of(1), table.get(0).get("deps"));
        assertEquals(List.of(0), table.get(1).get("deps"));
        // A null type is keyed like "jar"; "pom" is a dependency of its own.
        Map<String, Object> buildscript = (Map<String, Object>) data.get("buildscript");
        Map<String, Object> classpath =
                (Map<String, Object>) ((Map<String, Object>) buildscript.get("nameToConfiguration")).get("classpath");
        // The buildscript shares the project's table: aWithoutType maps to row 0, and aPom is
        // appended as row 2.
        assertEquals(List.of(0, 2), classpath.get("directResolved"));
        assertEquals("pom", table.get(2).get("type"));

        // A null requested is left out, while a null classifier is still written as a key.
        assertFalse(table.get(0).containsKey("requested"));
        assertTrue(table.get(0).containsKey("classifier"));
        assertEquals("b", ((Map<String, Object>) table.get(1).get("requested")).get("artifactId"));
    }

    /**
     * Only the name and the direct dependencies vary; every other argument is fixed.
     */
    private static GradleDependencyConfiguration configuration(String name, ResolvedDependency... directResolved) {
        return new GradleDependencyConfiguration(name, null, true, true, false, true, Collections.emptyList(),
                Collections.emptyList(), List.of(directResolved), null, null, Collections.emptyList(),
                Collections.emptyMap());
    }
}
