package org.tmatesoft.translator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: Subversion repositories made with svnadmin and changed with svnmucc.
 */
public class TestRepos {

    /**
     * Creates a Subversion repository in dir and returns its file:// URL.
     */
    public static String createSvnRepository(File dir) throws Exception {
        run(null, "svnadmin", "create", dir.getAbsolutePath());
        return dir.toURI().toString().replaceFirst("^file:/+", "file:///").replaceAll("/$", "");
    }

    /**
     * Commits with svnmucc (actions as svnmucc takes them, e.g. "mkdir", "trunk"); returns its output.
     */
    public static String svnmucc(String url, String author, String message, String... actions) throws Exception {
        final List<String> args = new ArrayList<String>(Arrays.asList("svnmucc", "-U", url, "-m", message, "--username", author));
        args.addAll(Arrays.asList(actions));
        return run(null, args.toArray(new String[0]));
    }

    /**
     * Runs a command in dir (null: the current directory); fails on a non-zero exit. Returns stdout.
     */
    public static String run(File dir, String... command) throws Exception {
        final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        process.getOutputStream().close();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        final String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }
}
