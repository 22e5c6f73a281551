/*
 * Runs Gradle once in @BeforeAll against the example build, with init.gradle plus a generated init
 * script, and keeps three shared results in static fields: the console log, the executed task
 * paths in run order, and the parsed aggregate JSON. Each test then checks one slice of that
 * output, so every test depends on runExample having succeeded. The settings test is the only one
 * that runs a second, single-project build, under the same temporary folder. The private helpers
 * walk Gson's untyped maps: project picks a project by path, sourceSet and entry search inside it,
 * and coordinates turns resolvedDeps indices into group:artifact:version strings.
 */
package io.moderne.gradle.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the README's command, Debian's Gradle with init.gradle, on the example build, and reads
 * the JSON that the moderneMetadata task wrote.
 */
class ExampleBuildIT {
    /**
     * Made absolute because each Gradle process runs with its working directory set to the build
     * under test, not the folder this path was resolved against.
     */
    private static final Path INIT_SCRIPT = Paths.get("init.gradle").toAbsolutePath();

    /**
     * Static, so one folder serves every test in the class; it holds the generated init script,
     * the out folder and the settings test's second build.
     */
    @TempDir
    static Path tmp;

    /**
     * Task paths as Gradle printed them while executing, in run order, so indexOf gives the
     * positions that the ordering checks compare.
     */
    static List<String> executed;
    static String log;
    static Map<?, ?> aggregate;

    /**
     * One invocation both lists the tasks and runs moderneMetadata, so the log holds the task
     * listing and the execution lines together.
     */
    @BeforeAll
    static void runExample() throws Exception {
        // Applies the root's plugin class to every subproject too, where it must do nothing.
        Path subprojectInit = Files.writeString(tmp.resolve("subprojects.gradle"),
                "allprojects { p -> p.afterEvaluate { if (p != p.rootProject) p.apply plugin: p.rootProject.plugins"
                        + ".find { it.class.name == 'io.moderne.gradle.metadata.MetadataPlugin' }.class } }\n");
        // gradle() passes init.gradle first, so the generated script is applied after it; the
        // output property sends the JSON to tmp/out.
        log = gradle(Paths.get("example"), "-I", subprojectInit.toString(), "tasks", "--all", "moderneMetadata",
                "-Pmoderne.metadataOutputDirectory=" + tmp.resolve("out"));
        // Keeps only lines that start with a colon and cuts each at its first space, so
        // ':lib:compileJava UP-TO-DATE' gives ':lib:compileJava'; listing lines such as
        // 'app:moderneMetadata' have no leading colon and are dropped.
        executed = Arrays.stream(log.split("\n")).filter(l -> l.startsWith(":")).map(l -> l.split(" ")[0])
                .collect(Collectors.toList());
        aggregate = read(tmp.resolve("out/gradle-metadata.json"));
    }

    @Test
    void taskWiring() {
        // The listing must show a Moderne tasks group whose entry is moderneMetadata with a
        // description after the dash.
        assertTrue(log.contains("Moderne tasks\n-------------\nmoderneMetadata - "), log);
        for (String path : Arrays.asList(":lib", ":app", ":android-app", ":kmp")) {
            // substring(1) strips the leading colon, because the listing names subproject tasks
            // without it, for example 'app:moderneMetadata'.
            assertTrue(log.contains("\n" + path.substring(1) + ":moderneMetadata\n"), path);
            // Each subproject's metadata task must appear earlier in the run than the root's.
            assertTrue(executed.indexOf(path + ":moderneMetadata") < executed.indexOf(":moderneMetadata"), path);
        }
        for (String compile : Arrays.asList(":lib:compileJava", ":app:compileJava", ":app:compileTestJava",
                ":android-app:compileDebugJavaWithJavac")) {
            // Cuts at the last colon: ':android-app:compileDebugJavaWithJavac' gives
            // ':android-app'.
            String project = compile.substring(0, compile.lastIndexOf(':'));
            assertTrue(executed.contains(compile), compile);
            // Compilation must come before the same project's metadata task.
            assertTrue(executed.indexOf(compile) < executed.indexOf(project + ":moderneMetadata"), compile);
        }
    }

    @Test
    void jvmProjectMetadata() {
        Map<?, ?> app = project(":app");
        Map<?, ?> main = sourceSet(app, "main");
        // Paths are compared as absolute strings built by file(), the form the JSON holds for
        // folders.
        assertEquals(List.of(file("app/src/main/java")), main.get("javaSourceDirectories"));
        assertEquals(List.of(file("app/src/main/resources")), main.get("resourceDirectories"));
        assertEquals(List.of(file("app/build/classes/java/main")), main.get("outputClassesDirs"));
        // entry throws if no classpath entry has projectPath ':lib', so this also proves that
        // app's main classpath refers to lib as a project.
        assertEquals(":lib", entry(main, "projectPath", ":lib").get("projectPath"));
        assertNotNull(main.get("javaSourceVersion"));
        assertNotNull(main.get("javaTargetVersion"));
        // Only presence is checked, since these values depend on the JDK running Gradle and on
        // earlier builds.
        assertNotNull(main.get("compileTaskUpToDate"));

        Map<?, ?> test = sourceSet(app, "test");
        assertEquals(List.of("main"), test.get("dependsOn"));
        Map<?, ?> junit = entry(test, "artifactId", "junit-jupiter-api");
        assertEquals("org.junit.jupiter", junit.get("groupId"));
        assertEquals("5.14.1", junit.get("version"));

        Map<?, ?> integrationTest = sourceSet(app, "integrationTest");
        // integrationTest reaches main's classes through an entry that names source set main and
        // carries main's class folder as its path.
        assertEquals(file("app/build/classes/java/main"), entry(integrationTest, "sourceSet", "main").get("path"));
        // Map equality means main's resources folder appears as an entry with a path key and
        // nothing else.
        assertEquals(Map.of("path", file("app/build/resources/main")),
                entry(integrationTest, "path", file("app/build/resources/main")));
        // A source set that sets no encoding gets no key at all, while lib's UTF-8 is kept.
        assertFalse(main.containsKey("encoding"));

        Map<?, ?> lib = project(":lib");
        assertEquals("UTF-8", sourceSet(lib, "main").get("encoding"));
        assertEquals(file("lib/config/checkstyle/checkstyle.xml"), lib.get("checkstyleConfigFile"));
        // Holds only when Gradle runs on the same JDK as this test JVM.
        assertEquals(System.getProperty("java.home"), lib.get("jdkHome"));
        // The key must be absent from app, while lib has one.
        assertFalse(app.containsKey("checkstyleConfigFile"));
    }

    @Test
    void gradleProjectMarker() {
        // gradleProject holds the serialized GradleProject marker of the project.
        Map<?, ?> marker = (Map<?, ?>) project(":app").get("gradleProject");
        assertEquals(":app", marker.get("path"));
        assertEquals("com.example", marker.get("group"));
        // Map.of equality requires the plugin entry to carry exactly these two keys.
        assertTrue(((List<?>) marker.get("plugins")).contains(
                Map.of("fullyQualifiedClassName", "org.gradle.api.plugins.JavaPlugin", "id", "org.gradle.java")));
        // MavenLocal must be the first repository listed.
        assertEquals("MavenLocal", ((Map<?, ?>) ((List<?>) marker.get("mavenRepositories")).get(0)).get("id"));

        Map<?, ?> configurations = (Map<?, ?>) marker.get("nameToConfiguration");
        Map<?, ?> testImplementation = (Map<?, ?>) configurations.get("testImplementation");
        assertEquals("junit-jupiter-api",
                ((Map<?, ?>) ((List<?>) testImplementation.get("requested")).get(0)).get("artifactId"));
        Map<?, ?> testCompileClasspath = (Map<?, ?>) configurations.get("testCompileClasspath");
        assertTrue(((List<?>) testCompileClasspath.get("extendsFrom")).contains("testImplementation"));
        assertEquals("java-api", ((Map<?, ?>) testCompileClasspath.get("attributes")).get("org.gradle.usage"));

        // resolvedDeps is one table for the whole project, and configurations and rows point into
        // it by index, so each dependency is written only once.
        List<?> table = (List<?>) marker.get("resolvedDeps");
        Set<String> direct = new HashSet<>();
        // Gson reads these indices as doubles; coordinates turns each one into its row's
        // coordinates.
        for (Object index : (List<?>) testCompileClasspath.get("directResolved")) {
            direct.add(coordinates(table, index));
        }
        // Compared as sets, so order does not matter; the lib project resolves as
        // com.example:lib:1.0.
        assertEquals(Set.of("com.example:lib:1.0", "org.junit.jupiter:junit-jupiter-api:5.14.1"), direct);
        Map<?, ?> junit = (Map<?, ?>) table.stream()
                .filter(d -> "junit-jupiter-api".equals(((Map<?, ?>) d).get("artifactId"))).findFirst().get();
        Set<String> children = new HashSet<>();
        // A row's deps holds the indices of its own dependencies, which gives the transitive
        // graph.
        for (Object index : (List<?>) junit.get("deps")) {
            children.add(coordinates(table, index));
        }
        assertEquals(Set.of("org.opentest4j:opentest4j:1.3.0", "org.junit.platform:junit-platform-commons:1.14.1",
                "org.apiguardian:apiguardian-api:1.1.2"), children);
        Set<String> unique = new HashSet<>();
        for (int i = 0; i < table.size(); i++) {
            // add returns false on a repeat, so two rows with the same group, artifact and version
            // fail with the repeated coordinates.
            assertTrue(unique.add(coordinates(table, i)), "listed twice: " + coordinates(table, i));
        }
        assertTrue(((Map<?, ?>) ((Map<?, ?>) marker.get("buildscript")).get("nameToConfiguration"))
                .containsKey("classpath"));

        // Offline, the checkstyle tool cannot be resolved: the failure is recorded, not thrown.
        Map<?, ?> checkstyle = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) project(":lib").get("gradleProject"))
                .get("nameToConfiguration")).get("checkstyle");
        // Only the simple name is fixed, so the exception's package may vary.
        assertTrue(((String) checkstyle.get("exceptionType")).endsWith("ModuleVersionNotFoundException"));
        assertTrue(((String) checkstyle.get("message")).contains("com.puppycrawl.tools:checkstyle"));
    }

    @Test
    void settings() throws Exception {
        // gradleSettings appears only when the build has a settings file, as the single-project
        // half below shows.
        Map<?, ?> settings = (Map<?, ?>) aggregate.get("gradleSettings");
        assertNotNull(settings);
        Map<?, ?> buildscript = (Map<?, ?>) settings.get("buildscript");
        assertEquals("MavenLocal", ((Map<?, ?>) ((List<?>) buildscript.get("mavenRepositories")).get(0)).get("id"));
        assertNotNull(settings.get("resolvedDeps"));
        // The root's per-project file carries the same settings as the aggregate, and a
        // subproject's file carries none.
        assertEquals(settings, read(perProjectFile(":")).get("gradleSettings"));
        assertFalse(read(perProjectFile(":app")).containsKey("gradleSettings"));

        // Without a settings file there is no gradleSettings key. This root applies the multiplatform
        // stand-in after init.gradle has applied MetadataPlugin.
        Path single = tmp.resolve("single");
        // The stub makes one source set per folder under src, so this folder yields exactly
        // commonMain.
        Files.createDirectories(single.resolve("src/commonMain/kotlin"));
        // buildSrc compiles the stub sources from stubs/kotlin, made absolute because this build
        // runs under the temp folder, so build.gradle can name the stub plugin class.
        Files.writeString(Files.createDirectories(single.resolve("buildSrc")).resolve("build.gradle"),
                "apply plugin: 'java'\nsourceSets.main.java.srcDirs = ['" + Paths.get("stubs/kotlin").toAbsolutePath()
                        + "']\n");
        Files.writeString(single.resolve("build.gradle"),
                "afterEvaluate { apply plugin: org.jetbrains.kotlin.gradle.plugin.KotlinMultiplatformPlugin }\n");
        gradle(single, "moderneMetadata", "-Pmoderne.metadataOutputDirectory=" + single.resolve("out"));
        Map<?, ?> singleAggregate = read(single.resolve("out/gradle-metadata.json"));
        // With no settings file and no subprojects, the projects list holds a single entry, the
        // root.
        Map<?, ?> root = (Map<?, ?>) ((List<?>) singleAggregate.get("projects")).get(0);
        assertEquals(":", root.get("projectPath"));
        assertEquals(List.of("commonMain"), names(root));
        assertFalse(singleAggregate.containsKey("gradleSettings"));
        // The file name comes from MetadataPlugin.projectFilename, so it must match the name the
        // plugin writes.
        assertFalse(read(single.resolve("out/projects/" + MetadataPlugin.projectFilename(":") + ".json"))
                .containsKey("gradleSettings"));
    }

    @Test
    void kmpProjectMetadata() {
        Map<?, ?> kmp = project(":kmp");
        assertEquals(List.of("commonMain", "jvmMain"), names(kmp));
        Map<?, ?> commonMain = sourceSet(kmp, "commonMain");
        assertEquals(List.of(file("kmp/src/commonMain/kotlin")), commonMain.get("kotlinSourceDirectories"));
        // lib's built jar under lib/build/libs is expected on commonMain's compile classpath.
        assertTrue(((List<?>) commonMain.get("compileClasspath")).contains(file("lib/build/libs/lib-1.0.jar")));
        List<?> jvmClasspath = (List<?>) sourceSet(kmp, "jvmMain").get("compileClasspath");
        // Exactly one match, not merely one or more, so the opentest4j jar must not be listed
        // twice.
        assertEquals(1, jvmClasspath.stream().filter(p -> ((String) p).endsWith("opentest4j-1.3.0.jar")).count());
        assertTrue(jvmClasspath.stream().anyMatch(p -> ((String) p).endsWith("junit-jupiter-api-5.14.1.jar")));
    }

    @Test
    void androidProjectMetadata() {
        Map<?, ?> android = project(":android-app");
        assertEquals(List.of("debug", "release"), names(android));
        Map<?, ?> debug = sourceSet(android, "debug");
        Map<?, ?> release = sourceSet(android, "release");
        // The debug variant offers both src/main/java and src/debug/java, yet only the main folder
        // is expected.
        assertEquals(List.of(file("android-app/src/main/java")), debug.get("javaSourceDirectories"));
        assertEquals(List.of(file("android-app/src/debug/resources")), debug.get("resourceDirectories"));
        // release has no resource folder, so the list is present and empty rather than absent.
        assertEquals(List.of(), release.get("resourceDirectories"));
        assertEquals(List.of(), debug.get("kotlinSourceDirectories"));
        assertTrue(((List<?>) debug.get("compileClasspath")).contains(file("lib/build/libs/lib-1.0.jar")));
        assertTrue(((List<?>) release.get("compileClasspath")).contains(file("lib/build/libs/lib-1.0.jar")));
        // opentest4j is on debug's classpath but not on release's, so a dependency added for one
        // variant stays in that variant.
        assertTrue(((List<?>) debug.get("compileClasspath")).stream()
                .anyMatch(p -> ((String) p).endsWith("opentest4j-1.3.0.jar")));
        assertFalse(((List<?>) release.get("compileClasspath")).stream()
                .anyMatch(p -> ((String) p).endsWith("opentest4j-1.3.0.jar")));
    }

    @Test
    void output() throws Exception {
        // Gson reads every JSON number as a double, hence 1.0.
        assertEquals(1.0, aggregate.get("formatVersion"));
        // The command runs whatever Gradle is on PATH, which must be 4.4.1 for this check.
        assertEquals("4.4.1", aggregate.get("gradleVersion"));
        List<String> paths = Arrays.asList(":", ":lib", ":app", ":android-app", ":kmp");
        List<Object> written = new ArrayList<>();
        for (Object project : (List<?>) aggregate.get("projects")) {
            written.add(((Map<?, ?>) project).get("projectPath"));
        }
        // Set equality ignores order, and the size check then rules out a project written twice.
        assertEquals(new HashSet<>(paths), new HashSet<>(written));
        assertEquals(paths.size(), written.size());

        // There is one per-project file for each project, root included, and nothing else in the
        // folder.
        try (java.util.stream.Stream<Path> files = Files.list(tmp.resolve("out/projects"))) {
            assertEquals(paths.size(), files.count());
        }
        for (String path : paths) {
            Map<?, ?> perProject = read(perProjectFile(path));
            assertEquals(aggregate.get("gradleVersion"), perProject.get("gradleVersion"));
            // Each per-project file's projects list holds that project alone, identical to its
            // aggregate entry.
            assertEquals(List.of(project(path)), perProject.get("projects"));
        }
    }

    private static String gradle(Path dir, String... args) throws IOException, InterruptedException {
        // Offline, nothing can be downloaded, so every dependency must come from local
        // repositories; init.gradle goes ahead of the caller's arguments.
        List<String> command = new ArrayList<>(List.of("gradle", "--offline", "--no-daemon", "-I",
                INIT_SCRIPT.toString()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so a single stream carries everything and a failure
        // message shows all of it.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall the process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test with the whole output as the message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private static Map<?, ?> read(Path json) throws IOException {
        // Gson's untyped Map form: nested objects become maps, arrays become lists and numbers
        // become doubles.
        return new Gson().fromJson(Files.readString(json), Map.class);
    }

    private static Path perProjectFile(String path) {
        return tmp.resolve("out/projects/" + MetadataPlugin.projectFilename(path) + ".json");
    }

    private static String file(String relative) {
        // Resolved against the test's working directory, because folders in the JSON are expected
        // as absolute paths.
        return new File("example", relative).getAbsolutePath();
    }

    private static Map<?, ?> project(String path) {
        // orElseThrow makes a missing project fail with NoSuchElementException.
        return (Map<?, ?>) ((List<?>) aggregate.get("projects")).stream()
                .filter(p -> path.equals(((Map<?, ?>) p).get("projectPath"))).findFirst().orElseThrow();
    }

    private static List<Object> names(Map<?, ?> project) {
        return ((List<?>) project.get("sourceSets")).stream().map(s -> ((Map<?, ?>) s).get("name"))
                .collect(Collectors.toList());
    }

    private static Map<?, ?> sourceSet(Map<?, ?> project, String name) {
        return (Map<?, ?>) ((List<?>) project.get("sourceSets")).stream()
                .filter(s -> name.equals(((Map<?, ?>) s).get("name"))).findFirst().orElseThrow();
    }

    /**
     * Returns the first classpath entry whose key equals value; an entry without the key gives
     * null and never matches.
     */
    private static Map<?, ?> entry(Map<?, ?> sourceSet, String key, String value) {
        return (Map<?, ?>) ((List<?>) sourceSet.get("classpathEntries")).stream()
                .filter(e -> value.equals(((Map<?, ?>) e).get(key))).findFirst().orElseThrow();
    }

    private static String coordinates(List<?> table, Object index) {
        // Gson gives indices as doubles, so index 2.0 picks row 2; the Number cast also accepts an
        // Integer.
        Map<?, ?> dependency = (Map<?, ?>) table.get(((Number) index).intValue());
        return dependency.get("groupId") + ":" + dependency.get("artifactId") + ":" + dependency.get("version");
    }
}
