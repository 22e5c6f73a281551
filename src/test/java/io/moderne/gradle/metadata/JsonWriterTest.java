package io.moderne.gradle.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonWriterTest {
    @Test
    void escapedStringsAndNestedValuesReadBack(@TempDir Path dir) throws Exception {
        String text = "\"quoted\" back\\slash\nline\ttab\u0001 Grüß";
        Map<String, Object> value = new LinkedHashMap<>();
        value.put(text, text);
        value.put("values", Arrays.asList(1, 2.5, true, null, Collections.singletonMap("k", Collections.emptyList())));

        Path file = dir.resolve("out.json");
        JsonWriter.writeTo(value, file);

        Map<?, ?> read = new Gson().fromJson(Files.readString(file), Map.class);
        assertEquals(text, read.get(text));
        assertEquals(Arrays.asList(1.0, 2.5, true, null, Collections.singletonMap("k", Collections.emptyList())),
                read.get("values"));
    }
}
