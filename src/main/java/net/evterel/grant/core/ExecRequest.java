package net.evterel.grant.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Object descriptor of the task execution request.
 * The simple task information contains the task identifier, the task URL and its arguments.
 * The additive information are appended by the routing process:
 * - the routing path to propagate the execution report.
 * - the deployment route status.
 *
 */
public class ExecRequest
{
  /** The task identifier.
   * The identifier is built from the shared idSeed and the local virtual machine counter (the idCount field). */
  private String taskId;
  /** The task URL.*/
  private String taskURL;
  /** The task arguments.*/
  private String args;
  
  /**
   * The list of nodes names.
   * It contains the ordered list of all nodes traversed by the request, the first one being the root node.
   * Each node appends its name at the end of this array (see #appendNode) before routing the task.
   * The execution report is transferred along the reverse path of this array as soon as the task is completed.
   */
  private String[] routerPath;

  /**
   * Give the parent node in the routing path.
   * @param node the current node object.
   * @return the node name of the parent node or null if the current node is the first one of the routing path.
If this node is not present in this routing array, the return value is null.
   */
  public String getParent(Node node){
    // Walks from the root while parent holds the previous entry. For path [a,b,c], node c gives b
    // and the root a gives null. A node absent from the path also gives null.
    String parent=null;
    for(int i=0;i<routerPath.length;i++){
      if(node.getName().equals(routerPath[i])){
        return parent;
      }
      else {
        parent=routerPath[i];
      }
    }
      return null;
  }
  
  /**
   * Give the child node in the routing path.
   * @param node the current node object.
   * @return the child node name or null if the current node is the last one in the current request routing path. 
If this node is not present in this routing array, the return value is null.
   */
  public String getChild(Node node){
    // Scans from the end so child holds the following entry. For [a,b,c], a gives b, and c (the
    // last) gives null.
    String child=null;
    for(int i=routerPath.length-1;i>=0;i--){
      if(node.getName().equals(routerPath[i])){
        return child;
      }
      else {
        child=routerPath[i];
      }
    }
      return null;
  }
  
  /**
   * Indicate if the node is part of the routing path of this request.
   * @param node the current node object.
   * @return true if the current node is part of the request routing path, false otherwise.
   */
  public boolean member(Node node) {
    // Matches by name, so two node objects sharing a name count as the same member.
    for(int i=0;i<routerPath.length;i++){
      if(node.getName().equals(routerPath[i])){
        return true;
      }
    }
    return false;
  }
  /**
   * Number of nodes in the routing path.
   * @return the routing path length.
   */
  public int getLength() {
    return routerPath.length;
  }
  
  /**
   * The root is the first node that appended itself. A new request with an empty path has no root
   * and yields null.
   */
  public String getRootNodeName() {
    if (getLength()>0){
      return routerPath[0];
    }
    else {
      return null;
    }
  }

  /**
   * Shared task identifier prefix.
   * It is the hash code of the host name concatenated to the current time (in msec.) at class load.
   */
  private static String idSeed;
  static {
    // The seed keeps task ids apart across hosts and runs. The host falls back to "localhost" when
    // it can't be resolved.
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e){
      host="localhost";
    }
    idSeed=host+"-"+System.currentTimeMillis();
    // Only the hash is kept, so the prefix is a signed decimal int and may itself start with '-'.
    idSeed=""+idSeed.hashCode();
  }

  /**
   * The tasklet identifier generator.
   * @return the Tasklet Id.
   */
  private synchronized static int getIdCount()
  {
    // Synchronized so concurrent requests in this VM never get the same counter value. Past
    // Integer.MAX_VALUE the counter wraps to negative values.
    return idCount++;
  }
  
  /**
   * The task Id counter.
the locked accessor #getIdCount increase this value.
   */
  private static int idCount=0;

  /**
   * The deployment route status.
   * It is initialized to ROUTE_PROGRESS on the initial client request and updated by the nodes during the routing.
   */
  private int status;
  /** The routing path delimiter used in the encoded path. */
  public static final char PATHDELIM='|';
  
  /** The routing is in progress (initial value). */
  public static final int ROUTE_PROGRESS=0;
  /** The task has been scheduled. */
  public static final int ROUTE_OK=1;
  /** The elected node is overloaded and couldn't schedule the task. */
  public static final int ROUTE_OVERLOAD=2;
  /** The request has been delayed for a later submission. */
  public static final int ROUTE_DELAYED=3;
  
  /**
   * ExecRequest constructor from its main attributes.
   * @param taskId the task identifier.
   * @param taskURL the task URL.
   * @param args the task arguments in a character chain.
   * @param path the encoded routing path used by the request.
   * @param status the deployment route status value.
   */
  public ExecRequest(String taskId,String taskURL,String args,String path,String status) {
    // Rebuilds a request from its encoded form. status must be a decimal int string, or parseInt
    // throws NumberFormatException.
    this.taskId=taskId;
    this.taskURL=taskURL;
    this.args=args;
    this.routerPath=splitRouterPath(path);
    this.status=Integer.parseInt(status);
  }

  /**
   * ExecRequest constructor for a new request.
   * A new task identifier is generated, the routerPath is initialized to an empty array and status to zero.
   * @param taskURL the task URL.
   * @param args the task arguments in a character chain.
   */
  public ExecRequest(String taskURL,String args) {
    // Each call takes a new counter value. The path stays empty until the first node appends
    // itself in submitRequest.
    this.taskId=idSeed+"-"+getIdCount();
    this.taskURL=taskURL;
    this.args=args;
    this.routerPath=new String[0];
    this.status=ROUTE_PROGRESS;
  }

  /**
   * The route status.
   * @return the current task routing process status identifier (see the ROUTE_XXX constants).
   */
  public int getRouteStatus() {
    return status;
  }

  /**
   * Expects one of the ROUTE_ constants; the value is not checked.
   */
  public void setRouteStatus(int status) {
  this.status = status;
  }
  
  /**
   * Return the task Id.
   * @return the task identifer.
   */
  public String getTaskId() {
    return taskId;
  }
  
  /**
   * Return the task URL.
   * @return the URL of the task.   
   */
  public String getTaskURL() {
    return taskURL;
  }
  
  /**
   * Return the current task arguments.
   * @return  the arguments of the current task.
   */
  public String getArgs() {
    return args;
  }
  
  /**
   * Create a new ExecRequest object from the current request where we append the given node name in the routing path.
   * @param node the node representation inserted in the routing path. 
   * @return the appended routing path request.
   */
  public ExecRequest appendNode(Node node) {
    // Returns a copy and leaves this request unchanged, so the caller keeps its shorter path. The
    // copy's status is 0 (ROUTE_PROGRESS), because only the private constructor runs.
    ExecRequest request=new ExecRequest();
    request.taskId=taskId;
    request.taskURL=taskURL;
    request.args=args;
    request.routerPath=new String[routerPath.length+1];
    int i;
    for(i=0;i<routerPath.length;i++){
      request.routerPath[i]=routerPath[i];
    }
    // After the loop i equals the old length, which is the new last slot.
    request.routerPath[i]=node.getName();
    return request;
  }
  
  /**
   * Transform an encoded router path array.
   * @param pathStr the encoded path.
   * @return the decoded routing path.
   */
  protected String[] splitRouterPath(String pathStr)
  {
    // StringTokenizer skips empty tokens, so the leading delimiter is dropped: "|a|b" decodes to
    // [a,b]. A node name containing PATHDELIM would split into several entries.
    Vector v=new Vector();
    StringTokenizer st= new StringTokenizer(pathStr,PATHDELIM+"");
    while (st.hasMoreTokens()){
      v.add(st.nextElement());
    }
    return (String[])v.toArray(new String[v.size()]);
  }
    

/**
 * Encode the routing path, each node name being preceded by the path delimiter.
 * @return the encoded path.
 */
  public String getRouterPath() {
    // Path [a,b] encodes to "|a|b", and splitRouterPath reads it back unchanged. An empty path
    // encodes to an empty string.
    StringBuffer sb= new StringBuffer();
    for(int i=0;i<routerPath.length;i++){
      sb.append(PATHDELIM);
      sb.append(routerPath[i]);
    }
    return sb.toString();
  }
  
  /**
   * The default constructor for internal code.
   */
  private ExecRequest() {
    
  }
  
}
