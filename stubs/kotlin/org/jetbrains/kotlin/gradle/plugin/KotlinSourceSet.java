/*
 * Plain stand-in for a Kotlin Multiplatform source set: src/<name>/kotlin and two real
 * configurations, <name>Implementation and <name>CompileOnly.
 */
package org.jetbrains.kotlin.gradle.plugin;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.gradle.api.Project;

public class KotlinSourceSet {
    private final String name;
    private final Kotlin kotlin;

    public KotlinSourceSet(String name, Project project) {
        this.name = name;
        this.kotlin = new Kotlin(project.file("src/" + name + "/kotlin"));
        project.getConfigurations().create(getImplementationConfigurationName());
        project.getConfigurations().create(getCompileOnlyConfigurationName());
    }

    public String getName() {
        return name;
    }

    public Kotlin getKotlin() {
        return kotlin;
    }

    public String getImplementationConfigurationName() {
        return name + "Implementation";
    }

    public String getCompileOnlyConfigurationName() {
        return name + "CompileOnly";
    }

    /**
     * The source set's Kotlin folders.
     */
    public static class Kotlin {
        private final Set<File> srcDirs;

        /**
         * Fixed to this one folder here; the Kotlin plugin's kotlin directory set lets a build add
         * or replace folders.
         */
        public Kotlin(File srcDir) {
            this.srcDirs = Collections.singleton(srcDir);
        }

        public Set<File> getSrcDirs() {
            return srcDirs;
        }
    }
}
