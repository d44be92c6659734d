package net.evterel.grant.core;

/**
 * Tasklet Event Object.
 * The Tasklet Event class is the generic event passed to the listeners.
 *
 * Events belongs to the following constant list:
 * - SCHEDULED: the task is scheduled on current node.
 * - DELAYED:  the task schedule is postponed and delayed (for example, the node is overloaded and cannot schedule the task immediately yet).
 * - RUNTIME: the task issue a runtime event during execution time. The event data is the object passed to the sendEvent method of the TaskletContext.
 * - CANCELLED: the task have been cancelled. The task is not running. 
 * - COMPLETED: the task have been completed. The task is not running. 
 *
 */
public class TaskletEvent {
  private ExecRequest execRequest;
  private Object data;
  /**
   * Unused private constructor; callers always provide a request.
   */
  private TaskletEvent() {}
  
  /**
   * data carries the delay in ms as text for DELAYED, the ExecReport on completion, and the
   * tasklet's object for RUNTIME.
   */
  public TaskletEvent(ExecRequest execRequest, Object data) {
    this.execRequest=execRequest;
    this.data=data;
  }
  
  public TaskletEvent(ExecRequest execRequest){
    this(execRequest,null);
  }
  
  /**
   * @return the execution request corresponding to this event.
   */
  public ExecRequest getExecRequest() {
    return execRequest;
  }
  /**
   * Return the attached event data.
   * @return the object associated with the event.
   */
  public Object getData() {
    return data;
  }
  
  /**
   * Ids start at 1; handleEvent ignores any other value.
   */
  public static final int SCHEDULED = 1;
  public static final int DELAYED = 2;
  public static final int RUNTIME = 3;
  public static final int CANCELLED = 4;
  public static final int COMPLETED = 5;
  
}
