package org.tmatesoft.translator.daemon;

import java.util.List;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Generic process.
 *
 */
public interface TranslatorProcess {

  /**
   * Pushes the given branches.
   *
   * @param context context
   * @param branches branches
   * @throws TranslatorException on error
   */
  void push(TranslatorContext context, List branches) throws TranslatorException;

  /**
   * Disposes resources
   */
  void dispose();

  /**
   * Initializes with specified arguments.
   *
   * @param context context
   * @param name name
   * @throws TranslatorException on error
   */
  void initWithName(TranslatorContext context, String name) throws TranslatorException;

  /**
   * Fetches and waits for the fetch to end.
   *
   * @param context context
   * @throws TranslatorException on error
   */
  void fetch(TranslatorContext context) throws TranslatorException;

  /**
   * Queues a fetch without waiting for it.
   *
   * @param context context
   * @throws TranslatorException on error
   */
  void fetchAsync(TranslatorContext context) throws TranslatorException;

  /**
   * Finishes execution.
   *
   * @param context context
   * @throws TranslatorException on error
   */
  void finish(TranslatorContext context) throws TranslatorException;

  /**
   * Cleans up after execution.
   *
   * @param context context
   * @throws TranslatorException on error
   */
  void cleanup(TranslatorContext context) throws TranslatorException;

  /**
   * Start task execution.
   */
  void start();

  /**
   * @return whether the task is running
   */
  boolean isRunning();

}
