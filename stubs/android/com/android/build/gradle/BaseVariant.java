/*
 * Plain stand-in for the Android Gradle plugin's build variant. The debug and release variants
 * read src/main and src/<variant>; each has a <variant>CompileClasspath and a
 * <variant>RuntimeClasspath configuration that extend "implementation" and
 * "<variant>Implementation", and a compile<Variant>JavaWithJavac task.
 */
package com.android.build.gradle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.compile.JavaCompile;

public class BaseVariant {
    private final String name;
    private final List<SourceProvider> sourceSets;
    private final Configuration compileClasspath;
    private final Configuration runtimeConfiguration;

    private BaseVariant(String name, List<SourceProvider> sourceSets, Configuration compileClasspath,
                        Configuration runtimeConfiguration) {
        this.name = name;
        this.sourceSets = sourceSets;
        this.compileClasspath = compileClasspath;
        this.runtimeConfiguration = runtimeConfiguration;
    }

    static List<BaseVariant> variants(Project project) {
        Configuration implementation = project.getConfigurations().create("implementation");
        List<BaseVariant> variants = new ArrayList<>();
        for (String name : Arrays.asList("debug", "release")) {
            Configuration variantImplementation = project.getConfigurations().create(name + "Implementation");
            Configuration compileClasspath = project.getConfigurations().create(name + "CompileClasspath")
                    .extendsFrom(implementation, variantImplementation);
            Configuration runtimeClasspath = project.getConfigurations().create(name + "RuntimeClasspath")
                    .extendsFrom(implementation, variantImplementation);
            List<SourceProvider> sourceSets = Arrays.asList(
                    new SourceProvider(project.file("src/main")), new SourceProvider(project.file("src/" + name)));

            String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            JavaCompile compile =
                    project.getTasks().create("compile" + capitalized + "JavaWithJavac", JavaCompile.class);
            for (SourceProvider sourceSet : sourceSets) {
                compile.source(sourceSet.getJavaDirectories());
            }
            compile.setClasspath(compileClasspath);
            compile.setDestinationDir(new File(project.getBuildDir(), "intermediates/javac/" + name + "/classes"));
            compile.setSourceCompatibility("1.8");
            compile.setTargetCompatibility("1.8");

            variants.add(new BaseVariant(name, sourceSets, compileClasspath, runtimeClasspath));
        }
        return variants;
    }

    public String getName() {
        return name;
    }

    public List<SourceProvider> getSourceSets() {
        return sourceSets;
    }

    /**
     * The key is ignored in this stub, which returns the whole compile configuration; in the
     * Android plugin this method returns a file collection that the key can cut short before
     * bytecode generated for that key.
     */
    public Configuration getCompileClasspath(Object key) {
        return compileClasspath;
    }

    public Configuration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }
}
