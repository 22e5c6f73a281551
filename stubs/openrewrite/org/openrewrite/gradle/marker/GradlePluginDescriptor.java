/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

public class GradlePluginDescriptor {
    private final String fullyQualifiedClassName;
    private final String id;

    public GradlePluginDescriptor(String fullyQualifiedClassName, String id) {
        this.fullyQualifiedClassName = fullyQualifiedClassName;
        this.id = id;
    }

    public String getFullyQualifiedClassName() {
        return fullyQualifiedClassName;
    }

    public String getId() {
        return id;
    }
}
