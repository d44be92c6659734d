package net.evterel.grant.core;

/**
 * Utility tasklet class proposing the common tasklet methods.
 */
public abstract class AbstractTasklet implements Tasklet{
  /** The tasklet context passed by the node. */
  protected TaskletContext context;
  /** The tasklet exit code (0 by default). */
  protected int exitCode=0;
  /**
   * Contextualize the tasklet.
   * @param context the tasklet context (containing the exec request and node references) 
   */
  public void  setContext(TaskletContext context){
    // Set before the tasklet runs. It gives access to the exec request, the node and the output
    // stream.
    this.context=context;
  }
  /**
   * Return the tasklet exit code (0 by default).
   * @return the tasklet exit code.
   */
  public int getCr(){
    // Stays 0 unless a subclass assigns exitCode, typically inside run().
    return exitCode;
  }
}
