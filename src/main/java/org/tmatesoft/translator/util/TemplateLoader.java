/*
 * Loads named templates from the classpath as UTF-8 text through one shared instance.
 */
package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the text templates kept as classpath resources under /org/tmatesoft/translator/templates.
 */
public class TemplateLoader {

    private static final TemplateLoader INSTANCE = new TemplateLoader();

    public static TemplateLoader getInstance() {
        return INSTANCE;
    }

    public String getTemplate(String name) {
        // The name is appended to the templates directory, so "a/b.txt" reads
        // /org/tmatesoft/translator/templates/a/b.txt.
        try (InputStream in = TemplateLoader.class.getResourceAsStream("/org/tmatesoft/translator/templates/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors become unchecked, so callers declare no exception.
            throw new UncheckedIOException(e);
        }
    }
}
