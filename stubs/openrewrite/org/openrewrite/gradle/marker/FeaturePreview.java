/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

public class FeaturePreview {
    private final String name;
    private final boolean active;
    private final boolean enabled;

    public FeaturePreview(String name, boolean active, boolean enabled) {
        this.name = name;
        this.active = active;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
