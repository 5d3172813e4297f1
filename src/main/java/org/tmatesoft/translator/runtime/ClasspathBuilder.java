package org.tmatesoft.translator.runtime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The class path of a launched daemon: the jars in the installation directory or, without one,
 * this process's own class path made absolute.
 */
public class ClasspathBuilder {

    private final File directory;
    private final String installationPath;

    private ClasspathBuilder(File directory, String installationPath) {
        this.directory = directory;
        this.installationPath = installationPath;
    }

    /**
     * A relative installation path is taken from the given directory.
     */
    public static ClasspathBuilder create(File directory, String installationPath) {
        return new ClasspathBuilder(directory, installationPath);
    }

    public String build() {
        final List<String> entries = new ArrayList<String>();
        if (installationPath == null) {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                entries.add(new File(entry).getAbsolutePath());
            }
        } else {
            File base = new File(installationPath);
            base = base.isAbsolute() ? base : new File(directory, installationPath);
            final File[] jars = base.listFiles((dir, name) -> name.endsWith(".jar"));
            for (File jar : jars == null ? new File[0] : jars) {
                entries.add(jar.getAbsolutePath());
            }
        }
        return String.join(File.pathSeparator, entries);
    }
}
