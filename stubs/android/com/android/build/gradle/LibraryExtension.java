/*
 * Plain stand-in for the Android Gradle plugin's "android" extension of a library project.
 */
package com.android.build.gradle;

import java.util.List;

public class LibraryExtension {
    private final List<BaseVariant> libraryVariants;

    public LibraryExtension(List<BaseVariant> libraryVariants) {
        this.libraryVariants = libraryVariants;
    }

    public List<BaseVariant> getLibraryVariants() {
        return libraryVariants;
    }
}
