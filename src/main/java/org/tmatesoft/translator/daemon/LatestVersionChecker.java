/*
 * Runnable that asks the Environment for latest version information, using the given file, and
 * logs what comes back.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.util.Environment;

/**
 * Latest version checker.
 *
 */
public class LatestVersionChecker implements Runnable {

  private final File file;

  public LatestVersionChecker(File file) {
    this.file = file;
  }

  public void run() {
    fetchLatestVersion();
  }

  protected void fetchLatestVersion() {
    TranslatorLog.getLogger().trace("Fetching information on the latest available version.");
    // The result is only logged through its string form; nothing is returned to the caller or
    // stored.
    Environment env = Environment.getInstance().fetchLatestVersion(file, true);
    TranslatorLog.getLogger().info("Latest version is: %s.", env);
  }

}
