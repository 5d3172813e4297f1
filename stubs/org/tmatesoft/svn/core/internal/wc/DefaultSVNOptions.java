// Stand-in for the Subversion client library's options: reads the [auto-props] section of the
// "config" file in a Subversion configuration directory (the user's default one when none is given).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultSVNOptions implements ISVNOptions {
    private final Map<String, String> autoProps = new LinkedHashMap<String, String>();

    public DefaultSVNOptions() {
        this(SVNWCUtil.getDefaultConfigurationDirectory(), true);
    }

    public DefaultSVNOptions(File configDirectory, boolean readOnly) {
        final File config = new File(configDirectory, "config");
        if (!config.isFile()) {
            return;
        }
        try {
            String section = null;
            for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if ("auto-props".equals(section) && !line.startsWith("#") && line.indexOf('=') > 0) {
                    autoProps.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            autoProps.clear();
        }
    }

    public Map applyAutoProperties(File file, Map target) {
        final Map result = target == null ? new LinkedHashMap() : target;
        for (Map.Entry<String, String> entry : autoProps.entrySet()) {
            if (!file.getName().matches(globToRegex(entry.getKey()))) {
                continue;
            }
            for (String property : entry.getValue().split(";")) {
                final int eq = property.indexOf('=');
                if (property.trim().isEmpty()) {
                    continue;
                }
                result.put((eq < 0 ? property : property.substring(0, eq)).trim(), eq < 0 ? "*" : property.substring(eq + 1).trim());
            }
        }
        return result;
    }

    private static String globToRegex(String glob) {
        final StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }
}
