package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.tmatesoft.translator.log.TranslatorLog;

/**
 * Queue of sync tasks, run one at a time by the thread that calls runNext.
 */
class TaskExecutor {

  private final BlockingQueue<TrackingFuture> queue = new LinkedBlockingQueue<TrackingFuture>();
  private volatile TrackingFuture current;

  void submit(TrackingFuture future) {
    queue.add(future);
  }

  boolean awaitCompletion(TrackingFuture future, int timeoutMsec) throws InterruptedException {
    return future.awaitResult(timeoutMsec);
  }

  boolean isSyncPending() {
    return queue.stream().anyMatch(TrackingFuture::isPollingTask);
  }

  boolean isTranslationPending() {
    return queue.stream().anyMatch(TrackingFuture::isTranslationTask);
  }

  boolean isActive() {
    return current != null || !queue.isEmpty();
  }

  /**
   * Runs the next task, waiting for one at most timeoutMsec (without limit when negative); returns
   * null when none came.
   */
  TrackingFuture runNext(long timeoutMsec) throws InterruptedException {
    final TrackingFuture next = timeoutMsec < 0 ? queue.take() : queue.poll(timeoutMsec, TimeUnit.MILLISECONDS);
    if (next != null) {
      current = next;
      next.run();
      current = null;
      if (next.getError() != null) {
        TranslatorLog.get().error(next.getError());
      }
    }
    return next;
  }
}
