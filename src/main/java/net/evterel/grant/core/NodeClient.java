package net.evterel.grant.core;

/**
 * NodeClient Interface for client callbacks handling of Node completion events
 *
 */
public interface NodeClient {
  /**
   * Receives the completion report of a task.
   */
  public void execReport(ExecReport execReport);
}
