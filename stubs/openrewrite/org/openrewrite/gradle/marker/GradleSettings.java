/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It holds only
 * the members that the plugin calls; GradleProjectBuilder and GradleSettingsBuilder fill it from
 * the live Gradle model.
 */
package org.openrewrite.gradle.marker;

import java.util.List;
import java.util.Map;

public class GradleSettings {
    private final List<GradlePluginDescriptor> plugins;
    private final Map<String, FeaturePreview> featurePreviews;
    private final GradleBuildscript buildscript;

    public GradleSettings(List<GradlePluginDescriptor> plugins, Map<String, FeaturePreview> featurePreviews,
                          GradleBuildscript buildscript) {
        this.plugins = plugins;
        this.featurePreviews = featurePreviews;
        this.buildscript = buildscript;
    }

    public List<GradlePluginDescriptor> getPlugins() {
        return plugins;
    }

    public Map<String, FeaturePreview> getFeaturePreviews() {
        return featurePreviews;
    }

    public GradleBuildscript getBuildscript() {
        return buildscript;
    }
}
