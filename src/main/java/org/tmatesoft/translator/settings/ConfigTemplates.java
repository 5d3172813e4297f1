package org.tmatesoft.translator.settings;

import org.tmatesoft.translator.util.Environment;

/**
 * Fills a configuration template: ${script} becomes the name of the command.
 */
public class ConfigTemplates {

    public static String render(String template) {
        return template.replace("${script}", Environment.current().getScriptName());
    }
}
