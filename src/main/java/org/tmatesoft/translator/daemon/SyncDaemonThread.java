/*
 * Background thread that serializes repository sync work through one task queue. Callers on other
 * threads submit jobs and either return at once (fetchAsync, cleanup) or wait in one-second steps.
 * While waiting, they drain each job's event queue into their own translation listener. The thread
 * runs queued jobs, and when runNext returns null it queues a periodic fetch unless the fetch
 * interval is negative. start blocks until run has signalled through startLock, so the thread is
 * running before start returns.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.config.RepositorySynchronizer;
import org.tmatesoft.translator.util.OutOfDateException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.WarningException;

public class SyncDaemonThread extends Thread implements TranslatorProcess {

  private static final int DEFAULT_TIMEOUT_MS = 15 * 1000;

  /**
   * startLock and started form the handshake between start and run; started is only read or
   * written while startLock is held.
   */
  private final Object startLock = new Object();
  private boolean started;

  private final CommandSession session;
  /**
   * Package-private and reachable from jobs, each of which receives this thread.
   */
  final RepositorySynchronizer repository;

  private final TaskExecutor syncQueue;

  /**
   * The thread is named after the repository's absolute path and marked as a daemon thread, so it
   * does not keep the JVM alive.
   */
  public SyncDaemonThread(CommandSession session, RepositorySynchronizer repository) {
    super(repository.getDirectory().getAbsolutePath());
    setDaemon(true);
    this.session = session;
    this.repository = repository;
    this.syncQueue = new TaskExecutor();
  }

  /**
   * Runs a sync for the given branches and waits for it. An out-of-date failure is logged, queues
   * a fetch and surfaces as a WarningException with a pull-and-rebase hint; any other failure is
   * wrapped.
   */
  public void push(TranslatorContext context, List branches) throws TranslatorException {
    final TrackingFuture future = runSyncTask(context, branches);
    final Throwable error = future.getError();
    if (error != null) {
      if (error instanceof OutOfDateException) {
        TranslatorLog.get().error(error);
        String message = "Failed to push some refs to Subversion repository " +
            "because they are out of date.\n" +
            "Run\n $ git pull --rebase\nand try again.\n";
        submitFetch();
        throw new WarningException(message);
      }
      throw TranslatorException.wrap(error, "Failed to push some refs to Subversion repository.");
    }
  }

  /**
   * Submits the job, then waits at most 1000 ms at a time and dispatches queued events after each
   * unfinished wait. One more drain after completion delivers events posted during the last wait.
   * An interrupt ends the wait with a TranslatorException.
   */
  private TrackingFuture runSyncTask(TranslatorContext context, List branches) throws TranslatorException {
    final BlockingQueue<SyncEvent> eventQueue = new LinkedBlockingQueue<SyncEvent>();
    final TrackingFuture future = new TrackingFuture(new BackgroundJob(this, branches, eventQueue));
    syncQueue.submit(future);
    try {
      int timeoutMsec = 1000;
      while (!syncQueue.awaitCompletion(future, timeoutMsec)) {
        drainQueue(context, eventQueue);
      }
    } catch (InterruptedException e) {
      throw TranslatorException.create(e);
    }
    drainQueue(context, eventQueue);
    return future;
  }

  /**
   * Same wait-and-drain loop as runSyncTask, for a translation job.
   */
  private TrackingFuture runTranslationTask(TranslatorContext context) throws TranslatorException {
    final BlockingQueue<SyncEvent> eventQueue = new LinkedBlockingQueue<SyncEvent>();
    final TrackingFuture future = new TrackingFuture(new TranslationCallable(this, eventQueue));
    syncQueue.submit(future);
    try {
      int timeoutMsec = 1000;
      while (!syncQueue.awaitCompletion(future, timeoutMsec)) {
        drainQueue(context, eventQueue);
      }
    } catch (InterruptedException e) {
      throw TranslatorException.create(e);
    }
    drainQueue(context, eventQueue);
    return future;
  }

  /**
   * Seconds converted to milliseconds: an interval of 60 gives 60000 ms, and any negative value
   * gives -1.
   */
  private long getFetchIntervalMs() {
    final long fetchInterval = repository.getFetchInterval();
    if (fetchInterval < 0) {
      // -1 means fetch interval is 'infinity';
      // fetch would be needed on push/pull
      // but periodical fetch tasks would be disabled
      return -1L;
    } else {
      //convert into millis
      return 1000L * fetchInterval;
    }
  }

  /**
   * Removes and dispatches events until the queue is empty; events added meanwhile are delivered
   * as well.
   */
  private void drainQueue(TranslatorContext context, BlockingQueue<SyncEvent> eventQueue) {
    while (eventQueue.size() > 0) {
      SyncEvent event = eventQueue.remove();
      if (event != null) {
        dispatchEvent(context, event);
      }
    }
  }


  /**
   * Repository events report a translated revision, start and finish events carry a direction, and
   * other types are ignored.
   */
  private void dispatchEvent(TranslatorContext ctx, SyncEvent event) {
    final TranslationListener listener = ctx.getTranslationListener();
    if (event.type == EventType.REPOSITORY_EVENT) {
      listener.onRevisionTranslated(event.mapping);
    } else {
      switch (event.type) {
        case TRANSLATION_STARTED:
          listener.onTranslationStart(event.direction);
          break;
        case TRANSLATION_FINISHED:
          listener.onTranslationEnd(event.direction);
          break;
      }
    }
  }

  public void dispose() {
  }

  public void initWithName(TranslatorContext context, String name) {

  }

  /**
   * Returns immediately when a sync is already pending; otherwise it runs a sync with no branches
   * and waits for it.
   */
  public void fetch(TranslatorContext context) throws TranslatorException {
    if (syncQueue.isSyncPending()) {
      return;
    }
    TrackingFuture syncFuture = runSyncTask(context, Collections.emptyList());
    final Throwable error = syncFuture.getError();
    if (error != null) {
      throw TranslatorException.create(error);
    }
  }

  /**
   * Only queues a fetch job and returns, without waiting or reporting its outcome.
   */
  public void fetchAsync(TranslatorContext ctx) throws TranslatorException {
    submitFetch();
  }

  /**
   * Returns immediately when a translation is already pending; otherwise it runs a push and waits
   * for it.
   */
  public void finish(TranslatorContext context) throws TranslatorException {
    if (syncQueue.isTranslationPending()) {
      return;
    }
    TrackingFuture syncFuture = runTranslationTask(context);
    final Throwable error = syncFuture.getError();
    if (error != null) {
      throw TranslatorException.create(error);
    }
  }

  /**
   * Queues a translation job with no event queue and returns without waiting.
   */
  public void cleanup(TranslatorContext context) throws TranslatorException {
    submitPush();
  }

  /**
   * Starts the thread and blocks until it is running.
   */
  @Override
  public void start() {
    super.start();
    awaitStarted();
  }

  public boolean isRunning() {
    return syncQueue.isActive();
  }

  /**
   * Each pass runs one queued job, or handles the idle case when runNext returns null. It then
   * refreshes the session and marks it busy while the queue is active. Any Throwable is logged, so
   * the loop never ends.
   */
  @Override
  public void run() {
    synchronized (this) {
      signalStarted();
    }
    while (true) {
      try {
        long interval = getFetchIntervalMs();
        if (syncQueue.runNext(interval) == null) {
          if (interval < 0) {
            //looks like fetch interval is 'infinity';
            //periodical tasks are disable (fetch on push/pull only)
            TranslatorLog.get().info("No pending tasks in the sync queue; " +
                "fetch interval is 'infinity'; " +
                "skipping periodical tasks");
          } else {
            TranslatorLog.get().info("No pending tasks in the sync queue; " +
                "running periodical tasks");
            runPeriodicTasks();
          }
        }
        session.refreshState();
        if (isRunning()) {
          session.setIdle(false);
        }
      } catch (Throwable error) {
        TranslatorLog.get().error(error);
      }
    }
  }

  private void runPeriodicTasks() throws TranslatorException {
    //schedule fetch
    submitFetch();
  }

  private void submitFetch() throws TranslatorException {
    syncQueue.submit(new TrackingFuture(new PollingJob(this)));
  }

  private void submitPush() throws TranslatorException {
    syncQueue.submit(new TrackingFuture(new TranslationCallable(this, null)));
  }

  /**
   * Waits until run sets started; an interrupt is logged and the wait continues.
   */
  private void awaitStarted() {
    synchronized (startLock) {
      while (!started) {
        try {
          startLock.wait();
        } catch (InterruptedException error) {
          TranslatorLog.get().error(error);
        }
      }
    }
  }

  /**
   * Sets started once and wakes one waiter; later calls do nothing.
   */
  private void signalStarted() {
    synchronized (startLock) {
      if (!started) {
        started = true;
        startLock.notify();
      }
    }
  }
}
