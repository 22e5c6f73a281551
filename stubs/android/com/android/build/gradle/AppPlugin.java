/*
 * Plain stand-in for the Android Gradle plugin's application plugin, which the registries reached
 * here do not serve: it registers an "android" extension whose debug and release variants take their
 * folders from the project's layout and their classpath from its configurations. Nothing is built
 * for Android; each variant's Java sources are compiled with javac.
 */
package com.android.build.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class AppPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getExtensions().add("android", new AppExtension(BaseVariant.variants(project)));
    }
}
