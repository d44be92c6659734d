package net.evterel.grant.core;

/**
 * The listener of the different events of a task.
 */
public interface TaskletEventListener {
  /**
   * The tasklet has been scheduled.
   * @param te tasklet event instance.
   */  public void scheduled(TaskletEvent te);
  /**
   * The tasklet is delayed. 
   * This means that it cannot be scheduled for now and will be resubmitted later.
   * @param te tasklet event instance.
   */
  public void delayed(TaskletEvent te);
  /**
   * The tasklet is running and sent an event to the calling client.
   * @param te tasklet event instance.
   */
  public void runtimeEvent(TaskletEvent te);
  /**
   * The tasklet is cancelled. 
   * @param te tasklet event instance.
   */
  public void cancelled(TaskletEvent te);
  
  /**
   * The tasklet ended its processing.
   * @param te tasklet event instance.
   */
  public void completed(TaskletEvent te);
}// Tasklet Event Listener
