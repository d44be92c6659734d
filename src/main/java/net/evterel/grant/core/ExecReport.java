package net.evterel.grant.core;

/**
 * The task execution report.
 * 
 * When a task is executed under a specified node, the stored information are the exec request and resulting exit code.
 * This object description is passed to the parent node object, once the task is completed and propagated toward the root node. 
 */
public class ExecReport {
  /** The completed request */
  private ExecRequest request;
  /** The task exit code */
  private int cr;
  /** The task execution time (in msec.) */
  private long time;
  /** The node load at the task completion */
  private float nodeLoad;
  
  /**
   * ExecReport constructor.
   * @param request the completed ExecRequest object.
   * @param cr the task exit code.
   * @param time the task execution time (in msec).
   * @param nodeLoad the node load at completion.
   */
  public ExecReport(ExecRequest request,int cr, long time, float nodeLoad) {
    // The request keeps its full routing path, so every node relaying this report can find its own
    // parent and child in it.
    this.request=request;
    this.cr=cr;
    this.time=time;
    // LocalNode turns nodeLoad into ant feedback 1/(1+load): a load of 3 gives 0.25, and an idle
    // node gives 1.
    this.nodeLoad=nodeLoad;
  }
  /**
   * Return the task execution time.
   * @return the time to execute the task (in msec).
   */
  public long getTime() {
    return time;
  }
  /**
   * Return the task exit code.
   * @return the task exit code.
   */
  public int getCr() {
    return cr;
  }
  /**
   * Return the completed task ExecRequest object.
   * @return the ExecRequest object associated to the completed task execution.
   */
  public ExecRequest getRequest() {
    return request;
  }
  /**
   * Return the load of the node that end the task execution.
   * @return the node load at the task completion.
   */
  public float getNodeLoad() {
    return nodeLoad;
  }
}
