package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.JobConfig;

/**
 * Arguments of a fetch request: the repository directory comes first.
 */
public class FetchArgs implements JobConfig {

  private final CommandLine request;

  public FetchArgs(CommandLine request) {
    this.request = request;
  }

  public File getDirectory() {
    return new File(request.getArguments().get(0));
  }

  /**
   * No request asks for a fetch that is only queued.
   */
  public boolean isAsync() {
    return false;
  }

  @Override
  public String getName() {
    return "fetch";
  }
}
