package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Thread that processes the commands of a session while holding the process lock.
 *
 */
public final class CommandThread extends Thread {

  final CommandSession owner;

  private ProcessHandle process;

  public CommandThread(CommandSession owner, ProcessHandle process) {
    this.owner = owner;
    this.process = process;
  }

  private ProcessHandle getProcess() {
    return process;
  }

  @Override
  public void run() {
    ProcessHandle process = getProcess();
    // Without a process handle the thread ends before taking the lock.
    if (process == null) {
      return;
    }
    org.tmatesoft.translator.process.ProcessLock lock = null;
    try {
      lock = owner.getLockManager().lock();
      owner.processCommands();
    } catch (TranslatorException error) {
      // the thread ends on error, which goes to the daemon's log
      org.tmatesoft.translator.log.TranslatorLog.get().error(error);
    } finally {
      // Released only if lock() returned; a failed lock leaves nothing to release.
      if (lock != null) {
        lock.release();
      }
    }
  }

}
