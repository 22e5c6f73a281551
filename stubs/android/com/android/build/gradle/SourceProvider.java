/*
 * Plain stand-in for the Android Gradle plugin's source provider: the folders of src/<name>.
 */
package com.android.build.gradle;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class SourceProvider {
    private final File dir;

    public SourceProvider(File dir) {
        this.dir = dir;
    }

    /**
     * Always just src/<name>/java here; the Android plugin returns the folders configured on the
     * source set.
     */
    public Collection<File> getJavaDirectories() {
        return Collections.singletonList(new File(dir, "java"));
    }

    public Collection<File> getKotlinDirectories() {
        return Collections.singletonList(new File(dir, "kotlin"));
    }

    public Collection<File> getResourcesDirectories() {
        return Collections.singletonList(new File(dir, "resources"));
    }
}
