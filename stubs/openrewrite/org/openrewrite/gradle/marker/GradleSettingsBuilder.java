/*
 * Stand-in for the maker's library type of this name, which is not fetched here. It reads the
 * live Gradle settings into the marker types, with only the entry point that the plugin calls.
 */
package org.openrewrite.gradle.marker;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.FeaturePreviews;
import org.gradle.api.internal.GradleInternal;

public final class GradleSettingsBuilder {
    private GradleSettingsBuilder() {
    }

    public static GradleSettings gradleSettings(Settings settings) {
        return new GradleSettings(
                GradleProjectBuilder.plugins(settings.getPlugins()),
                featurePreviews(settings),
                GradleProjectBuilder.buildscript(settings.getBuildscript()));
    }

    private static Map<String, FeaturePreview> featurePreviews(Settings settings) {
        Map<String, FeaturePreview> result = new TreeMap<>();
        try {
            FeaturePreviews previews = ((GradleInternal) settings.getGradle()).getServices().get(FeaturePreviews.class);
            Method isFeatureEnabled =
                    FeaturePreviews.class.getMethod("isFeatureEnabled", FeaturePreviews.Feature.class);
            for (FeaturePreviews.Feature feature : FeaturePreviews.Feature.values()) {
                result.put(feature.name(), new FeaturePreview(feature.name(), feature.isActive(),
                        (Boolean) isFeatureEnabled.invoke(previews, feature)));
            }
        } catch (Exception | NoClassDefFoundError e) {
            // Before Gradle 4.6 no feature preview can be enabled, and no service holds them
        }
        return result;
    }
}
