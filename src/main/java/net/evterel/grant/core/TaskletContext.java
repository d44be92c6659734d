package net.evterel.grant.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import net.evterel.util.Logger;

/**
 * The context of the tasklet execution passed by the node.
 * It gives access to the exec request, the node, an output stream and allows to send runtime events.
 */
public class TaskletContext {
  private ExecRequest execRequest;
  private LocalNode node;
  private PrintStream out;
  /**
   * @param er the exec request of the execute call.
   * @param n the node object responsible for the tasklet run.
   */
  public TaskletContext(ExecRequest er,LocalNode n){
    this.execRequest=er;
    this.node=n;
    // Opened lazily on the first getPrintStream call and reused until the tasklet ends.
    this.out=null;
  }
  public ExecRequest getExecRequest(){
    return execRequest;
  }
  
  /** Build a printstream for the tasklet output.
   * The stream writes to the file "out-&lt;taskId&gt;.grant", or to System.out if this file can't be created.
   * @return the tasklet output printstream.
   */
  public PrintStream getPrintStream(){
    if (out==null){
      try
      {
        // Relative to the working directory, one file per task id. An existing file is
        // overwritten.
        out=new PrintStream(new FileOutputStream("out-"+execRequest.getTaskId()+".grant"));
      }
      catch (IOException e)
      {
        Logger.getSLogger("net.evterel.grant").warn("Can't create tasklet output "+e.getMessage());
        out=System.out;
      }
    }
    return out;
  }
  
  /** Close the tasklet output file, once the tasklet has ended. */
  void close(){
    if (out!=null&&out!=System.out){
      out.close();
    }
  }
  
  public Node getNode(){
    return node;
  }
  
  /** Send a tasklet runtime event.
@param data the object to pass back to client.
  */
  public void sendEvent(Object data){
  // Runtime events travel to the request's root node like the other tasklet events.
  node.sendEvent(TaskletEvent.RUNTIME,new TaskletEvent(execRequest,data));
  }
}
