/*
 * Plain stand-in for the Android Gradle plugin's "android" extension of an application project.
 */
package com.android.build.gradle;

import java.util.List;

public class AppExtension {
    private final List<BaseVariant> applicationVariants;

    public AppExtension(List<BaseVariant> applicationVariants) {
        this.applicationVariants = applicationVariants;
    }

    public List<BaseVariant> getApplicationVariants() {
        return applicationVariants;
    }
}
