/*
 * Writes a nested map to a UTF-8 file as compact JSON with no whitespace. writeTo opens the file
 * and passes the root to write. write recurses through maps and collections, and writes null,
 * numbers and booleans without quotes. It sends map keys and all other values through writeString,
 * which quotes and escapes them.
 */
package io.moderne.gradle.metadata;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the plain maps built by the plugin and GradleProjectSerializer as JSON: maps, collections,
 * strings, numbers, booleans and null. Any other value is written as its string form.
 */
final class JsonWriter {
    private JsonWriter() {
    }

    static void writeTo(Map<String, Object> value, Path file) throws IOException {
        // Try-with-resources closes the buffered writer, which flushes it; without the close,
        // output could stay in the buffer. An existing file is truncated.
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            write(value, out);
        }
    }

    private static void write(Object value, Writer out) throws IOException {
        // String.valueOf prints these as bare JSON literals, so 2.5 gives 2.5 and null gives null.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            out.write(String.valueOf(value));
        } else if (value instanceof Map) {
            out.write('{');
            // The separator is empty before the first entry and a comma after it, so the output is
            // {"a":1,"b":2}, and an empty map gives {}.
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.write(separator);
                // JSON keys must be strings, so each key goes through String.valueOf; a null key
                // becomes "null".
                writeString(String.valueOf(entry.getKey()), out);
                out.write(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            out.write('}');
        } else if (value instanceof Collection) {
            out.write('[');
            String separator = "";
            for (Object element : (Collection<?>) value) {
                out.write(separator);
                write(element, out);
                separator = ",";
            }
            out.write(']');
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String s, Writer out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote or backslash gets a backslash before it, so a"b is written as "a\"b".
            if (c == '"' || c == '\\') {
                out.write('\\');
                out.write(c);
            } else if (c < 0x20) {
                // Control characters are not allowed raw inside a JSON string.
                out.write(String.format("\\u%04x", (int) c));
            } else {
                // Other characters, such as ü, are written unescaped, and the UTF-8 writer encodes
                // them.
                out.write(c);
            }
        }
        out.write('"');
    }
}
