// Stand-in for the Subversion client library's options: reads the [auto-props] section of the
// "config" file in a Subversion configuration directory (the user's default one when none is given),
// used only when its [miscellany] enable-auto-props is yes, as svn does.
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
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
            // Section and option names are case-blind; a section ends at ']', an option's name at ':' or '='.
            String section = null;
            boolean enabled = false;
            for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                final String[] option = line.split("[:=]", 2);
                final String name = option[0].trim().toLowerCase(Locale.ROOT);
                if (line.startsWith("[") && line.indexOf(']') > 0) {
                    section = line.substring(1, line.indexOf(']')).trim().toLowerCase(Locale.ROOT);
                } else if (line.startsWith("#") || option.length < 2 || name.isEmpty()) {
                    continue;
                } else if ("auto-props".equals(section)) {
                    autoProps.put(name, option[1].trim());
                } else if ("miscellany".equals(section) && "enable-auto-props".equals(name)) {
                    enabled = option[1].trim().matches("(?i)yes|true|on|1");
                }
            }
            if (!enabled) {
                autoProps.clear();
            }
        } catch (IOException e) {
            autoProps.clear();
        }
    }

    /**
     * Patterns match the file name case-blind; props are "name=value" separated by ';' (";;" is a ';' of a
     * value), a name alone has an empty value. Where matching patterns set one prop, the later pattern wins
     * (svn takes any of them).
     */
    public Map applyAutoProperties(File file, Map target) {
        final Map result = target == null ? new LinkedHashMap() : target;
        for (Map.Entry<String, String> entry : autoProps.entrySet()) {
            if (!file.getName().toLowerCase(Locale.ROOT).matches(globToRegex(entry.getKey()))) {
                continue;
            }
            for (String property : entry.getValue().replace(";;", "\0").split(";")) {
                property = property.replace('\0', ';');
                final int eq = property.indexOf('=');
                if (property.trim().isEmpty()) {
                    continue;
                }
                result.put((eq < 0 ? property : property.substring(0, eq)).trim(), eq < 0 ? "" : property.substring(eq + 1).trim());
            }
        }
        return result;
    }

    /**
     * '*', '?', '[...]' (negated by '!' or '^') and '\' escaping the next character, as fnmatch.
     */
    private static String globToRegex(String glob) {
        final StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            final char c = glob.charAt(i);
            final boolean negated = i + 1 < glob.length() && "!^".indexOf(glob.charAt(i + 1)) >= 0;
            final int end = glob.indexOf(']', negated ? i + 3 : i + 2);
            if (c == '[' && end > 0) {
                regex.append(negated ? "[^" : "[");
                for (char member : glob.substring(negated ? i + 2 : i + 1, end).toCharArray()) {
                    regex.append(member == '-' || Character.isLetterOrDigit(member) ? "" : "\\").append(member);
                }
                regex.append(']');
                i = end;
            } else if (c == '\\' && i + 1 < glob.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(glob.charAt(++i))));
            } else {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
