/*
 * Plain stand-in for the Kotlin Multiplatform plugin's "kotlin" extension.
 */
package org.jetbrains.kotlin.gradle.plugin;

import org.gradle.api.NamedDomainObjectContainer;

public class KotlinMultiplatformExtension {
    private final NamedDomainObjectContainer<KotlinSourceSet> sourceSets;

    public KotlinMultiplatformExtension(NamedDomainObjectContainer<KotlinSourceSet> sourceSets) {
        this.sourceSets = sourceSets;
    }

    public NamedDomainObjectContainer<KotlinSourceSet> getSourceSets() {
        return sourceSets;
    }
}
