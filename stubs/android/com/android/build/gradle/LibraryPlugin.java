/*
 * Plain stand-in for the Android Gradle plugin's library plugin, which the registries reached here
 * do not serve: as AppPlugin, but its "android" extension answers getLibraryVariants.
 */
package com.android.build.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class LibraryPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getExtensions().add("android", new LibraryExtension(BaseVariant.variants(project)));
    }
}
