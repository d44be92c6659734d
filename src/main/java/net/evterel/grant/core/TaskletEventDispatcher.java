/*
 * Keeps, per task identifier, the listeners registered for that task and relays each tasklet event
 * to them. register adds a listener under the request's task id. scheduled, delayed and
 * runtimeEvent forward to every listener of the event's task, while cancelled and completed
 * forward and then drop that task's whole entry, so later events for the task find no listeners
 * unless one registers again.
 */
package net.evterel.grant.core;

import java.util.Hashtable;
import java.util.Vector;

/**
 * TaskletEvent router. 
 * The class dispatch the task events to the listeners registered for the task.
 */
public class TaskletEventDispatcher implements TaskletEventListener {
  
  /**
   * Maps a task id string to a Vector of its listeners; a task with no registration has no entry.
   */
  private Hashtable listeners;
  
  TaskletEventDispatcher(){
    listeners=new Hashtable();
  }
  
  public void register(ExecRequest er,TaskletEventListener listener)
  {
    String key=er.getTaskId();
    synchronized (listeners){
      
      Vector vector=(Vector) listeners.get(key);
      // The first registration for a task id creates its Vector; a listener registered twice stays
      // in it twice and is called twice per event.
      if (vector==null){
        vector=new Vector();
        listeners.put(key,vector);
      }
      vector.addElement(listener);
    }
  }

  public void scheduled(TaskletEvent te)
  {
    Vector vector=(Vector) listeners.get(te.getExecRequest().getTaskId());
    // An event for a task with no registered listeners is dropped without notice.
    if (vector!=null) {
      for(int i=0;i<vector.size();i++){
        ((TaskletEventListener) vector.elementAt(i)).scheduled(te);
      }
    }
  }
  
  public void delayed(TaskletEvent te)
  {
    Vector vector=(Vector) listeners.get(te.getExecRequest().getTaskId());
    if (vector!=null) {
      for(int i=0;i<vector.size();i++){
        ((TaskletEventListener) vector.elementAt(i)).delayed(te);
      }
    }
  }
  
  public void runtimeEvent(TaskletEvent te)
  {
    Vector vector=(Vector) listeners.get(te.getExecRequest().getTaskId());
    if (vector!=null) {
      for(int i=0;i<vector.size();i++){
        ((TaskletEventListener) vector.elementAt(i)).runtimeEvent(te);
      }
    }
  }

  public void cancelled(TaskletEvent te)
  {
    Vector vector=(Vector) listeners.get(te.getExecRequest().getTaskId());
    if (vector!=null) {
      for(int i=0;i<vector.size();i++){
        ((TaskletEventListener) vector.elementAt(i)).cancelled(te);
      }
    }
    // Removal comes after notification, so the listeners still receive this final event.
    removeTaskletListeners(te.getExecRequest());
  }

  public void completed(TaskletEvent te)
  {
    Vector vector=(Vector) listeners.get(te.getExecRequest().getTaskId());
    if (vector!=null) {
      for(int i=0;i<vector.size();i++){
        ((TaskletEventListener) vector.elementAt(i)).completed(te);
      }
    }
    removeTaskletListeners(te.getExecRequest());
  }
  
  private void removeTaskletListeners(ExecRequest er)
  {
    String key=er.getTaskId();
    synchronized (listeners){
      Vector vector=(Vector)listeners.get(key);
      if(vector!=null){
        listeners.remove(key);
      }
    }
  }

}
