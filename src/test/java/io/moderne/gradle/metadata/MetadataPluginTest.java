/*
 * Checks the file names that MetadataPlugin.projectFilename builds from project paths. The root
 * becomes root, and the inner colons of nested paths become underscores, each name followed by a
 * dash and eight lowercase hex digits. Those digits keep ':a:b' and ':a_b' apart, although both
 * share 'a_b-'.
 */
package io.moderne.gradle.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MetadataPluginTest {
    @Test
    void projectFilenameIsSanitizedAndKeepsPathsApart() {
        assertTrue(MetadataPlugin.projectFilename(":").matches("root-[0-9a-f]{8}"));
        assertTrue(MetadataPlugin.projectFilename(":app:core").matches("app_core-[0-9a-f]{8}"));

        String nested = MetadataPlugin.projectFilename(":a:b");
        String flat = MetadataPlugin.projectFilename(":a_b");
        assertEquals("a_b-", nested.substring(0, 4));
        assertEquals("a_b-", flat.substring(0, 4));
        assertNotEquals(nested, flat);
    }
}
