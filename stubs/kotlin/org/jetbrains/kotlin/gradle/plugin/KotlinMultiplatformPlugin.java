/*
 * Plain stand-in for the Kotlin Multiplatform Gradle plugin, whose served versions need a much
 * newer Gradle than the one run here. It registers a "kotlin" extension with one source set per
 * folder under src/, each with its <name>Implementation and <name>CompileOnly configurations.
 * It compiles no Kotlin and, unlike the Kotlin JVM plugin, applies no java-base.
 */
package org.jetbrains.kotlin.gradle.plugin;

import java.io.File;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class KotlinMultiplatformPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        NamedDomainObjectContainer<KotlinSourceSet> sourceSets =
                project.container(KotlinSourceSet.class, name -> new KotlinSourceSet(name, project));
        File[] dirs = project.file("src").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                sourceSets.create(dir.getName());
            }
        }
        project.getExtensions().add("kotlin", new KotlinMultiplatformExtension(sourceSets));
    }
}
