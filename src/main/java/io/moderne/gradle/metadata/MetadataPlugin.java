/*
 * Registers a Gradle plugin on the root project that, at execution time, gathers build facts for
 * every Java, Android and Kotlin Multiplatform project and writes them as JSON. During
 * configuration, each project's plugin callbacks pick one branch and attach an extraction action
 * to a per-project task that depends on that project's compile tasks. When the action runs, it
 * builds a nested map of source directories, resolved classpath and version data, writes it to a
 * per-project file, and stores it under the project path in one map that all the task actions
 * share. The root task depends on every subproject task, so its final action runs last and writes
 * the aggregated file from that map.
 */
package io.moderne.gradle.metadata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.artifacts.component.ProjectComponentIdentifier;
import org.gradle.api.plugins.JavaBasePlugin;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.invocation.DefaultGradle;
import org.gradle.util.GradleVersion;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.marker.GradleProjectBuilder;
import org.openrewrite.gradle.marker.GradleSettings;

/**
 * Holds no instance state besides the two constants. The map of gathered metadata is a local
 * created in apply, and the task actions reach it only through the lambdas that capture it.
 */
public class MetadataPlugin implements Plugin<Project> {

    /**
     * One task name is used for the root and for every subproject. Finding a task with this name
     * on a subproject is also the guard that stops a second task from being created there.
     */
    private static final String TASK_NAME = "moderneMetadata";

    /**
     * Read through findProperty, so it can be set like any other Gradle project property, for
     * example with -P on the command line.
     */
    private static final String OUTPUT_DIR_PROPERTY = "moderne.metadataOutputDirectory";

    @Override
    public void apply(Project project) {
        // Only the root project does any work. It reaches every subproject itself through
        // allprojects, so applying the plugin to a subproject changes nothing.
        if (project != project.getRootProject()) {
            return;
        }

        // Accumulator for per-project metadata (thread-safe via synchronized put)
        Map<String, Map<String, Object>> projectMetadata = new LinkedHashMap<>();

        // Create the root aggregation task
        Task rootTask = project.getTasks().create(TASK_NAME);
        // Group and description only affect how the task is listed by the tasks report.
        rootTask.setGroup("moderne");
        rootTask.setDescription("Extract build metadata for CLI-side parsing");

        // Configure java, Android and KMP projects
        project.allprojects(sub -> configureProject(sub, rootTask, projectMetadata));

        // Write aggregated metadata after all projects have been processed
        rootTask.doLast(task -> {
            // The root's own extraction actions are added with doFirst, so they run before this
            // writer even when the root's plugins are applied after this one. Subproject entries
            // are already present because rootTask depends on every subproject task.
            Path outputDir = resolveOutputDir(project);
            // A failure here throws an UncheckedIOException and fails the root task. A failed
            // per-project write, by contrast, is only logged.
            writeAggregatedMetadata(project, projectMetadata, outputDir);
        });
    }

    /**
     * The plugins().all callback fires once for each plugin already applied and again for each
     * plugin applied later. Every Kotlin Multiplatform, Android or JavaBasePlugin match therefore
     * runs a branch, and the task-name checks keep a subproject from getting two tasks.
     */
    private void configureProject(Project project, Task rootTask, Map<String, Map<String, Object>> projectMetadata) {
        project.getPlugins().all(plugin -> {
            // A prefix match, so any plugin class whose name begins with this string selects the
            // multiplatform branch, and the Java branch is not reached for that plugin.
            if (plugin.getClass().getName().startsWith("org.jetbrains.kotlin.gradle.plugin.KotlinMultiplatformPlugin")) {
                configureKmpProject(project, rootTask, projectMetadata);
                return;
            }

            // Exact class names are compared, which avoids a compile-time dependency on the
            // Android Gradle plugin and matches only the application and library plugins.
            if (plugin.getClass().getName().equals("com.android.build.gradle.AppPlugin") ||
                    plugin.getClass().getName().equals("com.android.build.gradle.LibraryPlugin")) {
                configureAndroidProject(project, rootTask, projectMetadata);
                return;
            }

            // Only plugins that are JavaBasePlugin instances continue. The java plugin applies
            // this base plugin, so this branch runs once per Java-style project.
            if (!(plugin instanceof JavaBasePlugin)) {
                return;
            }

            // Must run before source sets are read, so that a buildSrc project using the java
            // plugin compiles against the Gradle API.
            maybeAddGradleApiToBuildSrc(project);

            // The source set container is a live view, so source sets added later still show up
            // when the task action iterates it.
            SourceSetContainer sourceSets = getSourceSets(project);
            // These three flags are computed once, when this callback fires, and are then captured
            // by the dependency wiring and the task action below. A language plugin applied after
            // this point does not change them.
            boolean hasKotlinPlugin = hasKotlinPlugin(project);
            boolean hasGroovyPlugin = hasGroovyPlugin(project);
            boolean hasScalaPlugin = hasScalaPlugin(project);

            // Determine which task to attach to: root uses the shared rootTask,
            // subprojects get their own holder task
            boolean isRoot = (project == project.getRootProject());
            // The root's extraction runs inside the shared rootTask. Each subproject gets its own
            // task, which rootTask must depend on so that subproject entries exist before the
            // aggregated write.
            Task metadataTask;
            if (isRoot) {
                metadataTask = rootTask;
            } else {
                // A task found here was created either by an earlier callback or by the Android or
                // multiplatform branch. Returning keeps one extraction action per subproject, so a
                // project is not extracted twice.
                if (project.getTasks().findByName(TASK_NAME) != null) {
                    return;
                }
                metadataTask = project.getTasks().create(TASK_NAME);
                metadataTask.setGroup("moderne");
                rootTask.dependsOn(metadataTask);
            }

            // Wire task dependencies to ensure resolution happens after compilation
            sourceSets.all(sourceSet -> {
                // Depending on the classpath file collection also pulls in the tasks that build
                // those files, such as jars of other projects. They run before resolution in the
                // task action.
                metadataTask.dependsOn(sourceSet.getCompileClasspath());

                // The compile task may not exist for every source set
                try {
                    // findByName returns null for an unknown name, so a source set without a Java
                    // compile task just adds no dependency. The try block only guards against the
                    // name lookup itself failing.
                    Task compileJava = project.getTasks().findByName(sourceSet.getCompileJavaTaskName());
                    if (compileJava != null) {
                        metadataTask.dependsOn(compileJava);
                    }
                } catch (Exception ignore) {
                    // Source set might not have compile task yet
                }

                // The Kotlin, Groovy and Scala compile dependencies are added only when the
                // matching flag was set at configuration time. Each task is looked up by Gradle's
                // naming rule for that language.
                if (hasKotlinPlugin) {
                    // Gradle's naming rule: "main" gives "compileKotlin", "test" gives
                    // "compileTestKotlin".
                    Task compileKotlin = project.getTasks().findByName(sourceSet.getCompileTaskName("kotlin"));
                    if (compileKotlin != null) {
                        metadataTask.dependsOn(compileKotlin);
                    }
                }

                if (hasGroovyPlugin) {
                    // By the same rule, "main" gives compileGroovy and "test" gives
                    // compileTestGroovy, and a missing task is skipped.
                    Task compileGroovy = project.getTasks().findByName(sourceSet.getCompileTaskName("groovy"));
                    if (compileGroovy != null) {
                        metadataTask.dependsOn(compileGroovy);
                    }
                }

                if (hasScalaPlugin) {
                    // By the same rule, "main" gives compileScala. Without this dependency, Scala
                    // output directories could still be empty when extraction runs.
                    Task compileScala = project.getTasks().findByName(sourceSet.getCompileTaskName("scala"));
                    if (compileScala != null) {
                        metadataTask.dependsOn(compileScala);
                    }
                }
            });

            // Extraction runs at execution time rather than during configuration, so classpath
            // resolution happens after the compile tasks and the producing tasks wired above. Any
            // exception from extraction is not caught here and fails the task.
            metadataTask.doFirst(task -> {
                Map<String, Object> metadata = extractProjectMetadata(
                        project, sourceSets, hasKotlinPlugin, hasGroovyPlugin, hasScalaPlugin);
                // With parallel execution several projects' actions can run at once. Each
                // put is serialized on the map itself. The key is the project path, so a repeated
                // put for the same project replaces the earlier entry.
                synchronized (projectMetadata) {
                    projectMetadata.put(project.getPath(), metadata);
                }
                // Write per-project metadata for incremental cache
                writePerProjectMetadata(project, metadata, resolveOutputDir(project.getRootProject()));
            });
        });
    }

    /**
     * Configure a Kotlin Multiplatform project using reflection to avoid
     * compile-time dependency on the KMP plugin API.
     */
    private void configureKmpProject(Project project, Task rootTask, Map<String, Map<String, Object>> projectMetadata) {
        // Guards against a second task when the plugin callback fires again for a subproject. The
        // root's task exists from the start.
        if (project != project.getRootProject() && project.getTasks().findByName(TASK_NAME) != null) {
            // A subproject that already has the task is skipped, which leaves the first branch
            // that created it as the only extraction action for that project.
            return;
        }

        // The root reuses rootTask and subprojects get their own task, following the same task
        // layout as the Java branch.
        boolean isRoot = (project == project.getRootProject());
        Task metadataTask;
        if (isRoot) {
            metadataTask = rootTask;
        } else {
            metadataTask = project.getTasks().create(TASK_NAME);
            metadataTask.setGroup("moderne");
            rootTask.dependsOn(metadataTask);
        }

        // Wire compile task dependencies via reflection on KMP source sets
        project.afterEvaluate(evaluated -> {
            try {
                // afterEvaluate is used because the kotlin extension and its source sets are only
                // fully populated once the build script has run. If there is no extension, no
                // compile dependency is added.
                Object kotlinExt = evaluated.getExtensions().findByName("kotlin");
                if (kotlinExt == null) {
                    return;
                }

                // KMP: iterate source sets and find compile tasks
                Object sourceSets = kotlinExt.getClass().getMethod("getSourceSets").invoke(kotlinExt);
                // Source sets are reached through reflection. The only names read are those
                // returned by getNames on the object that getSourceSets returns.
                @SuppressWarnings("unchecked")
                Iterable<String> names = (Iterable<String>) sourceSets.getClass().getMethod("getNames").invoke(sourceSets);

                // For a source set named "jvmMain" this looks up "compileJvmMainKotlin" and
                // "compileJvmMainKotlinJvm". Each one that exists becomes a dependency, and if
                // neither exists none is added.
                for (String name : names) {
                    // KMP compile task naming: compile<SourceSetName>Kotlin or compile<SourceSetName>KotlinJvm
                    Task compileKotlin = evaluated.getTasks().findByName("compile" + capitalize(name) + "Kotlin");
                    if (compileKotlin != null) {
                        metadataTask.dependsOn(compileKotlin);
                    }
                    // Also try JVM-specific compile tasks
                    Task compileKotlinJvm = evaluated.getTasks().findByName("compile" + capitalize(name) + "KotlinJvm");
                    if (compileKotlinJvm != null) {
                        metadataTask.dependsOn(compileKotlinJvm);
                    }
                }
            } catch (Exception e) {
                // A reflection failure is only logged, and the task still runs, but without
                // ordering after the Kotlin compile tasks.
                evaluated.getLogger().warn("Moderne: Failed to resolve KMP compile tasks for " +
                        evaluated.getPath() + ": " + e.getMessage());
            }
        });

        // Unlike the Java branch, any extraction error here is caught and logged. The project then
        // has no entry in the aggregated file and no per-project file.
        metadataTask.doFirst(task -> {
            try {
                Map<String, Object> metadata = extractKmpMetadata(project);
                synchronized (projectMetadata) {
                    projectMetadata.put(project.getPath(), metadata);
                }
                writePerProjectMetadata(project, metadata, resolveOutputDir(project.getRootProject()));
            } catch (Exception e) {
                project.getLogger().warn("Moderne: Failed to extract KMP metadata for " +
                        project.getPath() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Extract metadata from a Kotlin Multiplatform project using reflection.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> extractKmpMetadata(Project project) throws Exception {
        // Produces the same top-level keys as the Java branch. Kotlin is always reported present
        // and Scala absent, because the source sets are read only through the kotlin extension.
        Map<String, Object> projectData = new LinkedHashMap<>();
        projectData.put("projectPath", project.getPath());
        projectData.put("projectDir", project.getProjectDir().getAbsolutePath());
        projectData.put("hasKotlinPlugin", true);
        projectData.put("hasScalaPlugin", false);

        // getByName throws when the extension is missing. That exception, like any reflection
        // failure below, reaches the caller's catch in the task action.
        Object kotlinExt = project.getExtensions().getByName("kotlin");
        Object sourceSets = kotlinExt.getClass().getMethod("getSourceSets").invoke(kotlinExt);
        Iterable<String> sourceSetNames = (Iterable<String>) sourceSets.getClass().getMethod("getNames").invoke(sourceSets);

        List<Map<String, Object>> sourceSetList = new ArrayList<>();
        for (String sourceSetName : sourceSetNames) {
            // Each name is looked up again to get the source set object, whose getKotlin directory
            // set and configuration names are then read.
            Object sourceSet = sourceSets.getClass().getMethod("getByName", String.class).invoke(sourceSets, sourceSetName);

            Map<String, Object> ssData = new LinkedHashMap<>();
            ssData.put("name", sourceSetName);

            // Extract Kotlin source directories via reflection
            Object kotlinDirectorySet = sourceSet.getClass().getMethod("getKotlin").invoke(sourceSet);
            Set<File> srcDirs = (Set<File>) kotlinDirectorySet.getClass().getMethod("getSrcDirs").invoke(kotlinDirectorySet);

            // Fixed empty lists keep the key set of every source-set map the same as in the other
            // branches, so readers need no existence checks.
            ssData.put("javaSourceDirectories", Collections.emptyList());
            ssData.put("kotlinSourceDirectories", toPathList(srcDirs));
            ssData.put("groovySourceDirectories", Collections.emptyList());
            ssData.put("scalaSourceDirectories", Collections.emptyList());
            ssData.put("resourceDirectories", Collections.emptyList());

            // Collect classpath: resolve each configuration through a resolvable
            // rewrite<X> configuration that extends it.
            List<String> classpathPaths = new ArrayList<>();
            // An implementation configuration is not resolvable itself, so a resolvable copy named
            // "rewrite" plus its name extends it. For example, "jvmMainImplementation" gives
            // "rewritejvmMainImplementation".
            try {
                String implName = (String) sourceSet.getClass().getMethod("getImplementationConfigurationName").invoke(sourceSet);
                org.gradle.api.artifacts.Configuration impl = project.getConfigurations().getByName(implName);
                org.gradle.api.artifacts.Configuration rewriteImpl = project.getConfigurations().maybeCreate("rewrite" + implName);
                rewriteImpl.setCanBeResolved(true);
                // maybeCreate returns the existing configuration on a later run, and this check
                // stops the same parent from being added to it twice.
                if (!rewriteImpl.getExtendsFrom().contains(impl)) {
                    rewriteImpl.extendsFrom(impl);
                }
                for (File f : rewriteImpl.resolve()) {
                    if (isParserClasspathEntry(f)) {
                        classpathPaths.add(f.getAbsolutePath());
                    }
                }
            } catch (Exception ignore) {}

            // Any failure in either block drops only that configuration's entries. The other block
            // still runs and contributes what it can.
            try {
                String compileOnlyName = (String) sourceSet.getClass().getMethod("getCompileOnlyConfigurationName").invoke(sourceSet);
                org.gradle.api.artifacts.Configuration compileOnly = project.getConfigurations().getByName(compileOnlyName);
                org.gradle.api.artifacts.Configuration rewriteCO = project.getConfigurations().maybeCreate("rewrite" + compileOnlyName);
                rewriteCO.setCanBeResolved(true);
                if (!rewriteCO.getExtendsFrom().contains(compileOnly)) {
                    rewriteCO.extendsFrom(compileOnly);
                }
                for (File f : rewriteCO.resolve()) {
                    // Compile-only files come after the implementation files and skip any path
                    // already listed, so the list has no duplicate path and keeps implementation
                    // order first.
                    if (isParserClasspathEntry(f) && !classpathPaths.contains(f.getAbsolutePath())) {
                        classpathPaths.add(f.getAbsolutePath());
                    }
                }
            } catch (Exception ignore) {}

            // Unlike the Java branch, entries here are plain absolute paths with no coordinates or
            // source-set tags, and the key is compileClasspath.
            ssData.put("compileClasspath", classpathPaths);
            ssData.put("outputClassesDirs", Collections.emptyList());

            sourceSetList.add(ssData);
        }

        projectData.put("sourceSets", sourceSetList);
        // These describe the JVM running the build, not any toolchain chosen for compilation. A
        // missing property gives an empty string.
        projectData.put("javaRuntimeVersion", System.getProperty("java.runtime.version", ""));
        projectData.put("javaVmVendor", System.getProperty("java.vm.vendor", ""));

        return projectData;
    }

    /**
     * Configure an Android project (com.android.application or com.android.library)
     * using reflection to avoid compile-time dependency on the Android Gradle plugin.
     */
    private void configureAndroidProject(Project project, Task rootTask, Map<String, Map<String, Object>> projectMetadata) {
        // Same guard as the other branches: a subproject that already has the task keeps its first
        // extraction action.
        if (project != project.getRootProject() && project.getTasks().findByName(TASK_NAME) != null) {
            return;
        }

        // Task layout matches the other branches: rootTask for the root, and a new task that
        // rootTask depends on for a subproject.
        boolean isRoot = (project == project.getRootProject());
        Task metadataTask;
        if (isRoot) {
            metadataTask = rootTask;
        } else {
            metadataTask = project.getTasks().create(TASK_NAME);
            metadataTask.setGroup("moderne");
            rootTask.dependsOn(metadataTask);
        }

        // Variant tasks are created during evaluation, so the lookups have to wait until
        // afterEvaluate.
        project.afterEvaluate(evaluated -> {
            try {
                Object android = evaluated.getExtensions().findByName("android");
                if (android == null) {
                    return;
                }

                // Only these three debug-variant compile tasks are ordered before extraction.
                // Compile tasks of other variants add no dependency.
                Task compileDebug = evaluated.getTasks().findByName("compileDebugJavaWithJavac");
                if (compileDebug != null) {
                    metadataTask.dependsOn(compileDebug);
                }
                Task compileDebugKotlin = evaluated.getTasks().findByName("compileDebugKotlin");
                if (compileDebugKotlin != null) {
                    metadataTask.dependsOn(compileDebugKotlin);
                }

                Task compileDebugUnitTest = evaluated.getTasks().findByName("compileDebugUnitTestJavaWithJavac");
                if (compileDebugUnitTest != null) {
                    metadataTask.dependsOn(compileDebugUnitTest);
                }
            } catch (Exception e) {
                evaluated.getLogger().warn("Moderne: Failed to set up Android compile dependencies for " +
                        evaluated.getPath() + ": " + e.getMessage());
            }
        });

        metadataTask.doFirst(task -> {
            try {
                Map<String, Object> metadata = extractAndroidMetadata(project);
                synchronized (projectMetadata) {
                    projectMetadata.put(project.getPath(), metadata);
                }
                writePerProjectMetadata(project, metadata, resolveOutputDir(project.getRootProject()));
            } catch (Exception e) {
                project.getLogger().warn("Moderne: Failed to extract Android metadata for " +
                        project.getPath() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Extract metadata from an Android project using reflection.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> extractAndroidMetadata(Project project) throws Exception {
        // hasKotlinPlugin is evaluated here at execution time, so it sees every plugin applied
        // during configuration.
        Map<String, Object> projectData = new LinkedHashMap<>();
        projectData.put("projectPath", project.getPath());
        projectData.put("projectDir", project.getProjectDir().getAbsolutePath());
        projectData.put("hasKotlinPlugin", hasKotlinPlugin(project));
        projectData.put("hasScalaPlugin", false);

        Object android = project.getExtensions().getByName("android");

        // Android uses build variants rather than source sets
        List<Map<String, Object>> sourceSetList = new ArrayList<>();

        // Application variants are tried first. When that method is missing, as on a library
        // extension, library variants are tried. If both fail, variants stays null and the
        // sourceSets list is empty.
        Iterable<?> variants = null;
        try {
            variants = (Iterable<?>) android.getClass().getMethod("getApplicationVariants").invoke(android);
        } catch (Exception e) {
            try {
                variants = (Iterable<?>) android.getClass().getMethod("getLibraryVariants").invoke(android);
            } catch (Exception e2) {
                // Ignore
            }
        }

        if (variants != null) {
            for (Object variant : variants) {
                // Each build variant, such as "debug", becomes one entry in the sourceSets list,
                // named after the variant.
                String variantName = (String) variant.getClass().getMethod("getName").invoke(variant);
                List<?> sourceProviders = (List<?>) variant.getClass().getMethod("getSourceSets").invoke(variant);

                // Ordered sets merge the directories of all the variant's source providers. A
                // directory shared by several providers is listed once, at its first position.
                Set<String> javaDirs = new LinkedHashSet<>();
                Set<String> kotlinDirs = new LinkedHashSet<>();
                Set<String> resDirs = new LinkedHashSet<>();

                for (Object sourceProvider : sourceProviders) {
                    try {
                        Collection<File> javaDirectories = (Collection<File>) sourceProvider.getClass().getMethod("getJavaDirectories").invoke(sourceProvider);
                        for (File f : javaDirectories) {
                            // Only directories that exist on disk are kept, so declared but absent
                            // conventional folders are dropped.
                            if (f.isDirectory()) {
                                javaDirs.add(f.getAbsolutePath());
                            }
                        }
                    } catch (Exception ignore) {}
                    try {
                        Collection<File> kotlinDirectories = (Collection<File>) sourceProvider.getClass().getMethod("getKotlinDirectories").invoke(sourceProvider);
                        for (File f : kotlinDirectories) {
                            if (f.isDirectory()) {
                                kotlinDirs.add(f.getAbsolutePath());
                            }
                        }
                    } catch (Exception ignore) {}
                    try {
                        Collection<File> resDirectories = (Collection<File>) sourceProvider.getClass().getMethod("getResourcesDirectories").invoke(sourceProvider);
                        for (File f : resDirectories) {
                            if (f.isDirectory()) {
                                resDirs.add(f.getAbsolutePath());
                            }
                        }
                    } catch (Exception ignore) {}
                }

                // Collect classpath from variant compile classpath
                List<String> classpathPaths = new ArrayList<>();
                try {
                    // The cast makes invoke pass one null argument. A bare null would be taken as
                    // the whole argument array, and the one-parameter method would be called with
                    // no arguments.
                    Object compileClasspath = variant.getClass().getMethod("getCompileClasspath", Object.class).invoke(variant, (Object) null);
                    // A result that is not Iterable leaves the classpath empty. The
                    // runtime-configuration fallback is used only when the call itself throws.
                    if (compileClasspath instanceof Iterable) {
                        for (Object f : (Iterable<?>) compileClasspath) {
                            File file = (File) f;
                            if (isParserClasspathEntry(file)) {
                                classpathPaths.add(file.getAbsolutePath());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Try getRuntimeConfiguration approach
                    try {
                        // Fallback used when the compile classpath call fails. It reads getFiles
                        // from the object returned by getRuntimeConfiguration, with the same
                        // jar-or-directory filter applied.
                        Object runtimeConfig = variant.getClass().getMethod("getRuntimeConfiguration").invoke(variant);
                        if (runtimeConfig != null) {
                            Set<File> files = (Set<File>) runtimeConfig.getClass().getMethod("getFiles").invoke(runtimeConfig);
                            for (File f : files) {
                                if (isParserClasspathEntry(f)) {
                                    classpathPaths.add(f.getAbsolutePath());
                                }
                            }
                        }
                    } catch (Exception ignore) {}
                }

                Map<String, Object> ssData = new LinkedHashMap<>();
                ssData.put("name", variantName);
                ssData.put("javaSourceDirectories", new ArrayList<>(javaDirs));
                ssData.put("kotlinSourceDirectories", new ArrayList<>(kotlinDirs));
                ssData.put("groovySourceDirectories", Collections.emptyList());
                ssData.put("scalaSourceDirectories", Collections.emptyList());
                ssData.put("resourceDirectories", new ArrayList<>(resDirs));
                ssData.put("compileClasspath", classpathPaths);
                ssData.put("outputClassesDirs", Collections.emptyList());

                sourceSetList.add(ssData);
            }
        }

        projectData.put("sourceSets", sourceSetList);
        projectData.put("javaRuntimeVersion", System.getProperty("java.runtime.version", ""));
        projectData.put("javaVmVendor", System.getProperty("java.vm.vendor", ""));

        return projectData;
    }

    /**
     * Extract metadata from a project's source sets into a plain Map.
     */
    private Map<String, Object> extractProjectMetadata(Project project,
                                                        SourceSetContainer sourceSets,
                                                        boolean hasKotlinPlugin,
                                                        boolean hasGroovyPlugin,
                                                        boolean hasScalaPlugin) {
        // Builds one map per project with a list of source-set maps, each holding directories,
        // classpath entries, dependencies between source sets and compiler settings.
        Map<String, Object> projectData = new LinkedHashMap<>();
        projectData.put("projectPath", project.getPath());
        projectData.put("projectDir", project.getProjectDir().getAbsolutePath());
        projectData.put("hasKotlinPlugin", hasKotlinPlugin);
        projectData.put("hasScalaPlugin", hasScalaPlugin);

        List<Map<String, Object>> sourceSetList = new ArrayList<>();
        for (SourceSet sourceSet : sourceSets) {
            Map<String, Object> ssData = new LinkedHashMap<>();
            ssData.put("name", sourceSet.getName());

            // Source directories
            ssData.put("javaSourceDirectories", toPathList(sourceSet.getJava().getSrcDirs()));

            // Each language key is always present. It holds an empty list when the plugin flag was
            // false at configuration time.
            if (hasKotlinPlugin) {
                ssData.put("kotlinSourceDirectories", getKotlinSourceDirs(sourceSet));
            } else {
                ssData.put("kotlinSourceDirectories", Collections.emptyList());
            }

            if (hasGroovyPlugin) {
                ssData.put("groovySourceDirectories", getGroovySourceDirs(sourceSet));
            } else {
                ssData.put("groovySourceDirectories", Collections.emptyList());
            }

            if (hasScalaPlugin) {
                ssData.put("scalaSourceDirectories", getScalaSourceDirs(sourceSet));
            } else {
                ssData.put("scalaSourceDirectories", Collections.emptyList());
            }

            ssData.put("resourceDirectories", toPathList(sourceSet.getResources().getSrcDirs()));

            // Resolved classpath
            ssData.put("classpathEntries", resolveClasspathEntries(project, sourceSet, sourceSets));

            // Source set dependencies (intra-project)
            ssData.put("dependsOn", resolveSourceSetDependsOn(project, sourceSet, sourceSets));

            // Output classes dirs
            ssData.put("outputClassesDirs", outputClassesDirs(sourceSet));

            // Java version info
            org.gradle.api.tasks.compile.JavaCompile compileJava = (org.gradle.api.tasks.compile.JavaCompile)
                    project.getTasks().findByName(sourceSet.getCompileJavaTaskName());
            // A source set whose Java compile task is not found has no version, up-to-date or
            // encoding keys.
            if (compileJava != null) {
                // With the release option set to 17, both source and target report "17". Otherwise
                // they come from sourceCompatibility and targetCompatibility.
                ssData.put("javaSourceVersion", getJavaVersion(compileJava, true));
                ssData.put("javaTargetVersion", getJavaVersion(compileJava, false));
                // The task's action runs after the compile task it depends on, so this reports
                // that task's up-to-date state in the same build.
                ssData.put("compileTaskUpToDate", compileJava.getState().getUpToDate());
                // The encoding key is written only when an encoding is set, so its absence means
                // the compiler default applies.
                String encoding = compileJava.getOptions().getEncoding();
                if (encoding != null && !encoding.isEmpty()) {
                    ssData.put("encoding", encoding);
                }
            }

            // Kotlin version
            if (hasKotlinPlugin) {
                // The same project-wide value is repeated in every source set. It is null when the
                // kotlin extension or its getter is missing.
                ssData.put("kotlinVersion", getKotlinVersion(project));
            }

            sourceSetList.add(ssData);
        }

        projectData.put("sourceSets", sourceSetList);
        projectData.put("javaRuntimeVersion", System.getProperty("java.runtime.version", ""));
        projectData.put("javaVmVendor", System.getProperty("java.vm.vendor", ""));
        // Home of the JDK running the build
        projectData.put("jdkHome", System.getProperty("java.home"));

        // GradleProject marker
        try {
            // A failure to build or serialize the OpenRewrite marker is logged, and the
            // gradleProject key is left out, without failing the task.
            GradleProject gradleProject = GradleProjectBuilder.gradleProject(project);
            Map<String, Object> markerData = GradleProjectSerializer.serialize(gradleProject);
            projectData.put("gradleProject", markerData);
        } catch (Exception e) {
            project.getLogger().warn("Moderne: Failed to extract GradleProject marker for " +
                    project.getPath() + ": " + e.getMessage());
        }

        // Checkstyle config file path
        try {
            Object checkstyleExt = project.getExtensions().findByName("checkstyle");
            if (checkstyleExt != null) {
                Method getConfigFile = checkstyleExt.getClass().getMethod("getConfigFile");
                File configFile = (File) getConfigFile.invoke(checkstyleExt);
                if (configFile != null && configFile.exists()) {
                    projectData.put("checkstyleConfigFile", configFile.getAbsolutePath());
                }
            }
        } catch (Exception ignore) {
            // Checkstyle extension not present or config file not set
        }

        return projectData;
    }

    // --- Helper methods ---

    private static SourceSetContainer getSourceSets(Project project) {
        if (project.getGradle().getGradleVersion().compareTo("7.1") >= 0) {
            // JavaPluginExtension.getSourceSets is the non-Convention route to the same container.
            JavaPluginExtension javaPluginExtension = project.getExtensions().getByType(JavaPluginExtension.class);
            return javaPluginExtension.getSourceSets();
        }
        // Gradle 7.0 and earlier -- use old "Convention" API via reflection
        try {
            // Every Convention-era type is reached by name, so this class compiles without
            // referencing it directly. Each call's result is passed on to the next: convention,
            // then the java plugin convention, then its source sets.
            Method getConventionMethod = Project.class.getDeclaredMethod("getConvention");
            Class<?> conventionClass = Class.forName("org.gradle.api.plugins.Convention");
            Method findPluginMethod = conventionClass.getDeclaredMethod("findPlugin", Class.class);
            Class<?> javaPluginConventionClass = Class.forName("org.gradle.api.plugins.JavaPluginConvention");
            Method getSourceSetsMethod = javaPluginConventionClass.getDeclaredMethod("getSourceSets");
            return (SourceSetContainer) getSourceSetsMethod.invoke(findPluginMethod.invoke(getConventionMethod.invoke(project), javaPluginConventionClass));
        } catch (Exception e) {
            // The wrapped exception propagates out of the plugin callback, so the error surfaces
            // during configuration.
            throw new RuntimeException("Unable to get source sets for " + project.getPath(), e);
        }
    }

    private static void maybeAddGradleApiToBuildSrc(Project project) {
        // Adds the Gradle API only to a project literally named buildSrc that applies the java
        // plugin.
        if ("buildSrc".equals(project.getName()) && project.getPlugins().hasPlugin(JavaPlugin.class)) {
            project.getDependencies().add("implementation", project.getDependencies().gradleApi());
        }
    }

    private static boolean hasKotlinPlugin(Project project) {
        for (Object plugin : project.getPlugins()) {
            // Any applied plugin whose class name starts with this prefix counts, so multiplatform
            // and Android-Kotlin plugins also set the flag.
            if (plugin.getClass().getName().startsWith("org.jetbrains.kotlin")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasGroovyPlugin(Project project) {
        try {
            // The plugin class is looked up by name. If it cannot be loaded, the result is false
            // rather than an error.
            Class<?> groovyBasePlugin = Class.forName("org.gradle.api.plugins.GroovyBasePlugin");
            return project.getPlugins().hasPlugin(groovyBasePlugin.asSubclass(Plugin.class));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasScalaPlugin(Project project) {
        try {
            Class<?> scalaBasePlugin = Class.forName("org.gradle.api.plugins.scala.ScalaBasePlugin");
            return project.getPlugins().hasPlugin(scalaBasePlugin.asSubclass(Plugin.class));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static List<String> getKotlinSourceDirs(SourceSet sourceSet) {
        try {
            // The Kotlin directory set is looked up as an extension on the source set. A missing
            // extension or any reflection failure yields an empty list, so extraction continues.
            Object kotlinSourceSet = sourceSet.getExtensions().findByName("kotlin");
            if (kotlinSourceSet == null) {
                return Collections.emptyList();
            }
            Method getSrcDirs = kotlinSourceSet.getClass().getMethod("getSrcDirs");
            Set<File> dirs = (Set<File>) getSrcDirs.invoke(kotlinSourceSet);
            return toPathList(dirs);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static List<String> getScalaSourceDirs(SourceSet sourceSet) {
        try {
            // Works the same way as the Kotlin lookup, using the scala extension registered on the
            // source set.
            Object scalaSourceSet = sourceSet.getExtensions().findByName("scala");
            if (scalaSourceSet == null) {
                return Collections.emptyList();
            }
            Method getSrcDirs = scalaSourceSet.getClass().getMethod("getSrcDirs");
            Set<File> dirs = (Set<File>) getSrcDirs.invoke(scalaSourceSet);
            return toPathList(dirs);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static List<String> getGroovySourceDirs(SourceSet sourceSet) {
        try {
            // Works the same way again, using the groovy extension on the source set.
            Object groovySourceSet = sourceSet.getExtensions().findByName("groovy");
            if (groovySourceSet == null) {
                return Collections.emptyList();
            }
            Method getSrcDirs = groovySourceSet.getClass().getMethod("getSrcDirs");
            @SuppressWarnings("unchecked")
            Set<File> dirs = (Set<File>) getSrcDirs.invoke(groovySourceSet);
            return toPathList(dirs);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static String getKotlinVersion(Project project) {
        try {
            Object kotlinExtension = project.getExtensions().findByName("kotlin");
            if (kotlinExtension == null) {
                return null;
            }
            // Reports the extension's core libraries version through reflection, or null when that
            // getter is missing.
            Method getCoreLibrariesVersion = kotlinExtension.getClass().getMethod("getCoreLibrariesVersion");
            return (String) getCoreLibrariesVersion.invoke(kotlinExtension);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getJavaVersion(org.gradle.api.tasks.compile.JavaCompile compileTask, boolean isSource) {
        // Try the new Java 9+ `release` option. If it's not set the `.getOrNull()`
        // returns null; other failures are caught so we can fall back.
        try {
            // On a Gradle version whose options lack getRelease, the call throws an Error such as
            // NoSuchMethodError. Catching Throwable lets that case fall back too.
            Object release = compileTask.getOptions().getRelease().getOrNull();
            if (release != null) {
                return release.toString();
            }
        } catch (Throwable ignore) {}
        if (isSource) {
            return compileTask.getSourceCompatibility();
        } else {
            return compileTask.getTargetCompatibility();
        }
    }

    /**
     * Keep only entries that the parser should index: directories and .jar files.
     */
    private static boolean isParserClasspathEntry(File f) {
        // Directories are kept whatever their name. A file is kept only when its lower-cased name
        // ends in ".jar", so "lib.JAR" stays while ".aar" and ".zip" files are dropped.
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        return name.endsWith(".jar");
    }

    private static List<String> outputClassesDirs(SourceSet sourceSet) {
        try {
            // getFiles lists the declared class output directories, which may not exist yet. Any
            // failure gives an empty list.
            Set<File> dirs = sourceSet.getOutput().getClassesDirs().getFiles();
            List<String> paths = new ArrayList<>(dirs.size());
            for (File f : dirs) {
                paths.add(f.getAbsolutePath());
            }
            return paths;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Resolve the compile classpath using ArtifactCollection so each entry is
     * carrying its Maven coordinates when available. Files of the configuration
     * not covered by an artifact are added afterwards, tagged with the source set
     * whose output they are, if any.
     */
    private static List<Map<String, String>> resolveClasspathEntries(Project project, SourceSet sourceSet,
                                                                    SourceSetContainer sourceSets) {
        // Any failure in resolution or lookup returns an empty list, so a bad classpath leaves
        // this source set without entries instead of failing the task.
        try {
            String configName = sourceSet.getCompileClasspathConfigurationName();
            org.gradle.api.artifacts.Configuration config = project.getConfigurations().getByName(configName);

            org.gradle.api.artifacts.ArtifactCollection artifacts =
                    config.getIncoming().getArtifacts();

            Set<String> coveredPaths = new HashSet<>();
            List<Map<String, String>> entries = new ArrayList<>();
            // Iterating the artifact collection resolves the configuration. Only jar or directory
            // files from a module or another project are recorded in this first pass.
            for (org.gradle.api.artifacts.result.ResolvedArtifactResult artifact : artifacts) {
                File file = artifact.getFile();
                ComponentIdentifier id = artifact.getId().getComponentIdentifier();
                // File dependencies, such as another source set's output, come as artifacts too,
                // with neither coordinates nor a project path. They are left to the second pass.
                if (!isParserClasspathEntry(file) ||
                        !(id instanceof ModuleComponentIdentifier || id instanceof ProjectComponentIdentifier)) {
                    continue;
                }
                // Recorded paths stop the second pass from adding the same file again without
                // coordinates.
                coveredPaths.add(file.getAbsolutePath());
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("path", file.getAbsolutePath());
                if (id instanceof ModuleComponentIdentifier) {
                    ModuleComponentIdentifier mci = (ModuleComponentIdentifier) id;
                    entry.put("groupId", mci.getGroup());
                    entry.put("artifactId", mci.getModule());
                    entry.put("version", mci.getVersion());
                } else if (id instanceof ProjectComponentIdentifier) {
                    ProjectComponentIdentifier pci = (ProjectComponentIdentifier) id;
                    entry.put("projectPath", pci.getProjectPath());
                }
                entries.add(entry);
            }

            // Tag local output directories so downstream can resolve them to
            // the source set that produced them.
            Map<String, String> outputDirToSourceSet = new HashMap<>();
            // The current source set is skipped by name, so its own output is never tagged as
            // coming from itself.
            for (SourceSet other : sourceSets) {
                if (other.getName().equals(sourceSet.getName())) {
                    continue;
                }
                try {
                    for (File outputDir : other.getOutput().getClassesDirs().getFiles()) {
                        outputDirToSourceSet.put(outputDir.getAbsolutePath(), other.getName());
                    }
                } catch (Exception ignore) {}
            }

            // This picks up files that the first pass left out. For example, main's class
            // directory on the test classpath gets "sourceSet": "main". A file with no matching
            // output directory gets only "path".
            for (File file : config.getFiles()) {
                if (!isParserClasspathEntry(file)) {
                    continue;
                }
                String path = file.getAbsolutePath();
                if (coveredPaths.contains(path)) {
                    continue;
                }
                coveredPaths.add(path);
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("path", path);
                String owningSourceSet = outputDirToSourceSet.get(path);
                if (owningSourceSet != null) {
                    entry.put("sourceSet", owningSourceSet);
                }
                entries.add(entry);
            }
            return entries;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * A source set depends on another when any of the other's class output directories appears in
     * its compile classpath. For example, test typically lists main.
     */
    private static List<String> resolveSourceSetDependsOn(Project project, SourceSet sourceSet,
                                                          SourceSetContainer sourceSets) {
        // Infer from output directory membership
        Set<File> classpathFiles;
        try {
            classpathFiles = sourceSet.getCompileClasspath().getFiles();
        } catch (Exception e) {
            return Collections.emptyList();
        }
        List<String> dependsOn = new ArrayList<>();
        for (SourceSet other : sourceSets) {
            if (other.getName().equals(sourceSet.getName())) {
                continue;
            }
            try {
                for (File outputDir : other.getOutput().getClassesDirs().getFiles()) {
                    if (classpathFiles.contains(outputDir)) {
                        dependsOn.add(other.getName());
                        // One match is enough, and break keeps each other source set's name from
                        // appearing more than once.
                        break;
                    }
                }
            } catch (Exception ignore) {}
        }
        return dependsOn;
    }

    /**
     * Resolve the output directory for metadata JSON files (per-project and aggregated).
     * <p>
     * The directory is read from the {@value #OUTPUT_DIR_PROPERTY} Gradle property.
     * When the property is absent, the metadata is written under
     * {@code <buildDir>/moderne-metadata}.
     */
    private static Path resolveOutputDir(Project project) {
        Object prop = project.findProperty(OUTPUT_DIR_PROPERTY);
        if (prop != null) {
            // A relative value is resolved against the working directory of the JVM running the
            // build, not against the project directory.
            return new File(prop.toString()).toPath();
        }
        return project.getBuildDir().toPath().resolve("moderne-metadata");
    }

    /**
     * Compute the per-project JSON filename from the Gradle project path. The path is
     * sanitized so it is safe on Windows (no colons or other forbidden characters) and
     * a short SHA-256 prefix of the raw path is appended to guarantee uniqueness across
     * paths that the sanitizer maps to the same name (e.g.
     * {@code :a:b} vs {@code :a_b}).
     */
    static String projectFilename(String projectPath) {
        // For example, ":app:core" becomes "_app_core" and then "app_core", to which a dash and
        // the hash are appended. The root path ":" becomes "_", then empty, then "root".
        String sanitized = projectPath.replaceAll("[^A-Za-z0-9._-]", "_");
        // Only one leading underscore is removed, which is the one a leading colon produces.
        if (sanitized.startsWith("_")) {
            sanitized = sanitized.substring(1);
        }
        if (sanitized.isEmpty()) {
            sanitized = "root";
        }
        return sanitized + "-" + shortHash(projectPath);
    }

    /**
     * Returns the first four digest bytes as eight lowercase hex digits. With a Byte argument,
     * %02x prints negative bytes unsigned, so each byte always gives exactly two digits.
     */
    private static String shortHash(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path should not be reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    // --- File I/O ---

    private static void writePerProjectMetadata(Project project, Map<String, Object> metadata, Path outputDir) {
        try {
            Path projectsDir = outputDir.resolve("projects");
            Files.createDirectories(projectsDir);

            Map<String, Object> wrapper = new LinkedHashMap<>();
            // Uses the same envelope as the aggregated file, with a one-element projects list, so
            // a reader can parse either file the same way.
            wrapper.put("formatVersion", 1);
            wrapper.put("gradleVersion", project.getGradle().getGradleVersion());
            wrapper.put("projects", Collections.singletonList(metadata));

            // Include gradleSettings if this is the root project
            if (project == project.getRootProject()) {
                Map<String, Object> gradleSettingsData = extractGradleSettings(project);
                if (gradleSettingsData != null) {
                    wrapper.put("gradleSettings", gradleSettingsData);
                }
            }

            String filename = projectFilename(project.getPath());
            // Writing to a temporary file and then moving it means a reader never sees a
            // half-written target. If the file system cannot move atomically, the IOException is
            // caught below.
            Path tempFile = projectsDir.resolve(filename + ".json.tmp");
            Path targetFile = projectsDir.resolve(filename + ".json");

            JsonWriter.writeTo(wrapper, tempFile);
            Files.move(tempFile, targetFile,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Failure is only logged, because the aggregated file remains the primary output.
            project.getLogger().warn("Moderne: Failed to write per-project metadata for " +
                    project.getPath() + ": " + e.getMessage());
        }
    }

    private static void writeAggregatedMetadata(Project project,
                                                Map<String, Map<String, Object>> projectMetadata,
                                                Path outputDir) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("formatVersion", 1);
        root.put("gradleVersion", project.getGradle().getGradleVersion());

        // Copies the current values into a list. By this point every dependent task action has
        // finished its put.
        List<Object> projects = new ArrayList<>(projectMetadata.values());
        root.put("projects", projects);

        // Extract GradleSettings if settings.gradle exists at the root
        Map<String, Object> gradleSettingsData = extractGradleSettings(project);
        if (gradleSettingsData != null) {
            root.put("gradleSettings", gradleSettingsData);
        }

        try {
            Files.createDirectories(outputDir);
            Path tempFile = outputDir.resolve("gradle-metadata.json.tmp");
            Path targetFile = outputDir.resolve("gradle-metadata.json");
            JsonWriter.writeTo(root, tempFile);
            Files.move(tempFile, targetFile,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write gradle-metadata.json", e);
        }
    }

    private static Map<String, Object> extractGradleSettings(Project project) {
        try {
            // Settings extraction is skipped on Gradle versions before 4.4
            if (GradleVersion.current().compareTo(GradleVersion.version("4.4")) < 0) {
                return null;
            }
            // Only a Groovy or Kotlin DSL settings file in the root project directory enables
            // settings extraction.
            if (!new File(project.getProjectDir(), "settings.gradle").exists() &&
                    !new File(project.getProjectDir(), "settings.gradle.kts").exists()) {
                return null;
            }
            // Settings are obtained through the internal DefaultGradle
            GradleSettings gradleSettings = org.openrewrite.gradle.marker.GradleSettingsBuilder.gradleSettings(
                    ((DefaultGradle) project.getGradle()).getSettings());
            return GradleProjectSerializer.serializeSettings(gradleSettings);
        } catch (Exception e) {
            // GradleSettings is optional; if it fails, we continue without it
            project.getLogger().warn("Moderne: Failed to extract GradleSettings: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts each file to its absolute path, keeping the set's iteration order. Existence is not
     * checked.
     */
    private static List<String> toPathList(Set<File> files) {
        List<String> paths = new ArrayList<>(files.size());
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    private static String capitalize(String s) {
        // Null and empty input are returned unchanged. Otherwise only the first character is
        // upper-cased, so "jvmMain" becomes "JvmMain".
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
