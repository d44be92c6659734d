package net.evterel.grant.core;

/** Tasklet interface.
*/
public interface Tasklet extends Runnable
{
  /**
   * Contextualize the tasklet.
   * @param context the tasklet context (exec request and node).
   */
  public void setContext(TaskletContext context);
  
  /**
   * Return the tasklet exit code.
   * @return the tasklet exit code.
   */
  public int getCr();
}//tasklet Interface
