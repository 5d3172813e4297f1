/*
 * Holds one commit-to-revision mapping with its direction and converts between it and the text
 * line used in progress messages: toString writes the line and parse reads it back, recognising
 * both directions. fromRecord copies a RevisionMapping.
 */
package org.tmatesoft.translator.daemon;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncDirection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translation record.
 *
 */
public class TranslationRecord {

  private static final Pattern SVN_TO_GIT_PATTERN =
    Pattern.compile("translated revision (\\d+) to commit ([0-9a-f]{40})");

  private static final Pattern GIT_TO_SVN_PATTERN =
    Pattern.compile("translated commit ([0-9a-f]{40}) to revision (\\d+)");

  private final SyncDirection direction;

  private final ObjectId commitId;
  private final long revision;

  /**
   * Returns null for null input, for text matching neither pattern, or for values that cannot be
   * converted.
   */
  public static TranslationRecord parse(String string) {
    if (string == null) {
      return null;
    }
    // Trimmed first because both patterns must match the whole string; an indented progress line
    // still parses.
    string = string.trim();
    SyncDirection direction = null;
    String commit = null;
    String rev = null;
    Matcher m1 = SVN_TO_GIT_PATTERN.matcher(string);
    if (m1.matches()) {
      direction = SyncDirection.SVN_TO_GIT;
      rev = m1.group(1);
      commit = m1.group(2);
    }
    Matcher m2 = GIT_TO_SVN_PATTERN.matcher(string);
    if (m2.matches()) {
      direction = SyncDirection.GIT_TO_SVN;
      commit = m2.group(1);
      rev = m2.group(2);
    }
    if (direction != null && (commit != null || rev != null)) {
      try {
        // A revision too large for a long makes parseLong throw; the error is logged and null is
        // returned.
        return new TranslationRecord(direction, ObjectId.fromString(commit), Long.parseLong(rev));
      } catch (Throwable error) {
        TranslatorLog.getLogger().error(error);
        return null;
      }
    }
    return null;
  }

  public static TranslationRecord fromRecord(RevisionMapping record) {
    return new TranslationRecord(record.getDirection(), record.getCommitId(), record.getRevision());
  }

  public TranslationRecord(SyncDirection direction, ObjectId commitId, long revision) {
    this.direction = direction;
    this.commitId = commitId;
    this.revision = revision;
  }

  public SyncDirection getDirection() {
    return direction;
  }

  public ObjectId getCommitId() {
    return commitId;
  }

  public long getRevision() {
    return revision;
  }

  @Override
  public String toString() {
    // Any direction other than GIT_TO_SVN uses revision-first text; ObjectId.name() gives 40
    // lowercase hex digits, which the patterns require, so the output parses back.
    return direction == SyncDirection.GIT_TO_SVN ?
        "translated commit " + commitId.name() + " to revision " + revision :
        "translated revision " + revision + " to commit " + commitId.name();
  }

}
