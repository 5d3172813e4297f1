/*
 * FutureTask over a Callable that keeps the callable to classify the work and records the last
 * failure for later reading. awaitResult waits up to a timeout and, on failure, replaces the raw
 * error with the first TranslatorException in its cause chain, or with a wrapped cause, so
 * getError returns a TranslatorException after a failed wait.
 */
package org.tmatesoft.translator.daemon;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Tracking future task.
 *
 */
class TrackingFuture extends FutureTask<Void> {

  private final Callable<Void> callable;

  private Throwable error;

  public TrackingFuture(Callable<Void> callable) {
    super(callable);
    this.callable = callable;
  }

  /**
   * BackgroundJob counts both as polling work and as translation work.
   */
  public boolean isPollingTask() {
    if (callable instanceof PollingJob) {
      return true;
    }
    if (callable instanceof BackgroundJob) {
      return true;
    }
    return false;
  }

  public boolean isTranslationTask() {
    if (callable instanceof TranslationCallable) {
      return true;
    }
    if (callable instanceof BackgroundJob) {
      return true;
    }
    return false;
  }

  /**
   * Returns true once the task has finished, failed or not, and false only on timeout;
   * interruption propagates.
   */
  public boolean awaitResult(long timeout) throws InterruptedException {
    try {
      get(timeout, TimeUnit.MILLISECONDS);
      return true;
    } catch (ExecutionException e) {
      TranslatorException ex = unwrapTranslatorError(e);
      if (ex != null) {
        setException(ex);
      } else {
        setException(TranslatorException.wrap(e.getCause()));
      }
      return true;
    } catch (TimeoutException e) {
      return false;
    }
  }

  @Override
  protected void setException(Throwable error) {
    // Recorded before the base call wakes the waiters, so they read it. Guarded by this so
    // getError on another thread sees the latest value.
    synchronized (this) {
      this.error = error;
    }
    super.setException(error);
  }

  public Throwable getError() {
    synchronized (this) {
      return error;
    }
  }

  private TranslatorException unwrapTranslatorError(ExecutionException error) {
    // Walks the cause chain starting at the ExecutionException itself, so ExecutionException to
    // RuntimeException to TranslatorException yields the third; the seen set stops the walk on a
    // cycle.
    Set<Throwable> seen = new HashSet<Throwable>();
    Throwable current = error;
    while (current != null) {
      if (current instanceof TranslatorException) {
        return (TranslatorException)current;
      }
      seen.add(current);
      current = current.getCause();
      if (seen.contains(current)) {
        current = null;
      }
    }
    return null;
  }

}
