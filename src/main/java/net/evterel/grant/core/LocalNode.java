package net.evterel.grant.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.evterel.ai.ant.AntEngine;
import net.evterel.ai.ant.Marker;
import net.evterel.ai.ga.Evaluator;
import net.evterel.ai.ga.RouletteWheele;
import net.evterel.ai.ga.Selector;
import net.evterel.util.Logger;
import net.evterel.util.SLogger;

/** Grid local node object.
 * This class is the default Grid Node implementation used by the GRANT framework.
 * With this implementation, the local node has its own set of active nodes.
 * The known nodes and active nodes sets are restored from the "knownNodes" and "activeNodes" files of the RC directory.
 * This class creates an ant engine for the routing and a tasklet manager object.
 */
public class LocalNode extends Node implements Evaluator, Marker {
  
  /**
   * The static set of known nodes in this virtual machine.
   */
  private static Hashtable knownNodes = new Hashtable();
  
  
  /**
   * The Active node set for this node.
   * This set represent all nodes that could be used for the routing.
   */
  private Hashtable activeNodes;
  /**
   * The antEngine node router object.
   */
  private AntEngine antEngine;
  
  
  
  /**
   * A temporary vector used for the node selection.
   * This list contains the candidate for routing, it excludes the nodes traversed by the current request.
   */
  protected Vector candidate;
  
  /**
   * The count of tasks completed on this node.
   */
  private int runnedTasks;
  /**
   * The count of requests routed to another node.
   */
  private int routedTasks;
  /**
   * The current state of this node.
   * A new node is created and get the state STATE_STARTING.
   * It is set to STATE_RUNNING immediately after having restored the local knownNodes and activeNodes.
   * When the @see #shutdown method is called, the state switches to STATE_SHUTDOWN. 
   * After stoping any taskManager tasks and other related services, this value is STATE_HALTED.
   */
  private int state=STATE_STARTING;
  /**
   * The postponed scheduling requests count.
   * Each request put in a temporary delayed task is incrementing this counter.
   */
  private int waitingTasks;
  
  /** 
   * The maximum number of simultaneous running tasks.
   * Beyond this load, the node doesn't accept to schedule a new task.
   */
  private int maxLoad=64;
  /** 
   * The task Execution Manager.
   */
  private TaskletManager taskletManager;
  
  /**
   * Minimum delay before a delayed request is resubmitted.
   * By default, this value is 1000ms.
   * When the node is overloaded, this value is increased by 1000ms, otherwise it is averaged with 1000ms.
   * A random offset modulo 1000 is added to get the actual delay.
   */
  private int minDelay=1000;
  /** 
   * The known nodes file.
   */
  private static File knownNodesFile;
  /** 
   * The active nodes file.
   */
  private static File activeNodesFile;
  
  /** The shared logger object.
   */
  private static SLogger logger = Logger.getSLogger("net.evterel.grant");
  
  /** Shared random object for the delayed task routing.
  */
  private static Random random = new Random();
  
  /** 
   * The local node default ant delay passed to the AntEngine object.
   */
  public final static int ANT_DEF_DELAY=5000;
  
  /** The event dispatcher used for local clients.
  */
  private static TaskletEventDispatcher eventDispatcher = new TaskletEventDispatcher();
  
  /**
   * Constructor of the LocalNode object.
   * The known and active node sets are restored, then the ant engine and the tasklet manager are created and started.
   * @param name the node name.
   */
  public LocalNode(String name) {
    // Both sets are restored before this node registers itself. loadNodes skips this node's own
    // name, and every other name goes through getNode.
    super(name);
    runnedTasks=0;
    routedTasks=0;
    waitingTasks=0;
    activeNodes=new Hashtable();
    // knownNodes is static, so every LocalNode built in this VM reloads the same file into the
    // shared set.
    loadNodes(knownNodes,knownNodesFile);
    logger.info("Known nodes set restored.");
    loadNodes(activeNodes,activeNodesFile);
    logger.info("Active nodes set restored.");
    synchronized (knownNodes) {
      knownNodes.put(getName(),this);
    }
    synchronized (activeNodes) {
      activeNodes.put(getName(),this);
    }
    
    // The selector is built over this same vector, which submitRequest refills before each
    // selection.
    candidate=new Vector();
    // Fitness starts at 1, the value dissipate pulls fitnesses back toward.
    setFitness(1);
    // values() is a view backed by activeNodes, not a snapshot.
    antEngine=new AntEngine(activeNodes.values(), this);
    antEngine.setDelay(ANT_DEF_DELAY);
    selector=new RouletteWheele(candidate,this);
    antEngine.start();
    taskletManager=new TaskletManager(this);
    // setState accepts only RUNNING from STARTING. It runs after the engine and the tasklet
    // manager exist.
    setState(STATE_RUNNING);
    logger.info(getName()+" ready");
  }
  
  
  /**
   * Feedback for a child that ran or relayed a task is 1/(1+load); for example, a load of 1 gives
   * 0.5.
   */
  protected float getFeedback(ExecReport report) {
    return 1.0f/(1.0f+report.getNodeLoad());
  }
  
  /**
   * Give the feedback value of the routing results.
   * The feedback value is 1.0/(1.0+l) (l being the route length) if the task was scheduled, else 0.
   * @param request The returned request after the routing.
   * @return the node ant feedback.
   */
  
  protected float getFeedback(ExecRequest request) {
    // The route length includes every appended node. Scheduled on the entry node gives 1/2, one
    // hop further gives 1/3, and overload or delay gives 0.
    return request.getRouteStatus()==ExecRequest.ROUTE_OK?1.0f/(1.0f+request.getLength()):0;
  }
  
  /**
   * The node selector used for the routing decision (a roulette wheel over the candidate set by default).
   */
  private Selector selector;
  
  /**
   * Replace the routing selector; it should select over the candidate vector.
   * @param selector the new node selector.
   */
  protected void setSelector(Selector selector) {
    this.selector=selector;
  }
  /**
   * Request routing.
   * The nodes already in the request routing path are not appended to the candidate set. 
   * The node election is performed by the selector using the node fitnesses. 
   * @param executionRequest the new execution request.
   * @return the resulting request returned by the elected node.
   */
  public ExecRequest submitRequest(ExecRequest executionRequest) {
    Node elected=null;
    // The candidate vector is per node, so refilling it and selecting happen under one lock. Nodes
    // already on the path are excluded to avoid loops, but this node stays eligible when first
    // reached.
    synchronized (candidate) {
      candidate.removeAllElements();
      for (Iterator i=new Vector(activeNodes.values()).iterator();i.hasNext();){
        Node n = (Node)i.next();
        if(!executionRequest.member(n)){
          candidate.add(n);
        }
      }
      elected=(Node) selector.select();
    }
    // Only the copy carries this node. executionRequest keeps its original path, so a delayed
    // resubmission starts from it again.
    ExecRequest localExecReq=executionRequest.appendNode(this);
    if (elected==this){
      // When the node is overloaded, only the entry point (no parent in the path) retries.
      // Intermediate nodes just return ROUTE_OVERLOAD upward.
      if (checkLoad()){
        // Sent before the tasklet starts, so that its client hears it before the tasklet's own events.
        sendEvent(TaskletEvent.SCHEDULED,new TaskletEvent(executionRequest,""));
        int sched=taskletManager.schedule(localExecReq);
        if (sched!=TaskletManager.SCHED_OK){
          // Not run: the client hears it, and the route status stays short of ROUTE_OK.
          logger.warn("Request ["+executionRequest.getTaskId()+" "+executionRequest.getTaskURL()+"] cancelled ("+sched+")");
          sendEvent(TaskletEvent.CANCELLED,new TaskletEvent(executionRequest,""+sched));
          return localExecReq;
        }
        logger.info("Request ["+executionRequest.getTaskId()+" "+executionRequest.getTaskURL()+"] scheduled");
        // The status is set on the returned copy so the caller can compute its ant feedback.
        localExecReq.setRouteStatus(ExecRequest.ROUTE_OK);
      }
      else {
        //Node is overloaded
        //Node is the submitRequest entry point
        if (localExecReq.getParent(this)==null){
          //We wait some moments in the hope to free some capacity
          submitDelayedRequest(executionRequest);
        }
        localExecReq.setRouteStatus(ExecRequest.ROUTE_OVERLOAD);
      }
      return localExecReq;
    }
    else {
      // Counted before the call, so a request that fails further down still counts as routed.
      synchronized (this){
        routedTasks++;
      }
      // Synchronous call: the elected node may route further, and the result returns with the full
      // path and final status.
      ExecRequest resultRequest = elected.submitRequest(localExecReq);
      // Longer routes and failed routes give less reinforcement to the elected node.
      antEngine.feedback(elected,getFeedback(resultRequest));
      logger.info("Request ["+executionRequest.getTaskId()+" "+executionRequest.getTaskURL()+"] routed to "+elected.getName());
      // Only the entry node retries, and it resubmits the original request, not the result.
      if (resultRequest.getParent(this)==null&&resultRequest.getRouteStatus()==ExecRequest.ROUTE_OVERLOAD){
        //the elected node is overloaded and this node is the entry point: retry later.
        submitDelayedRequest(executionRequest);
      }
      return resultRequest;
    }
  }//submitRequest
  
  /**
   * Check the current load of this node versus the capacities (tasks count and memory).
   * @return  false if the local node is overloaded.
   */
  protected boolean checkLoad() {
    /*
     * Available memory calculation
     */
    Runtime runtime=Runtime.getRuntime();
    // Requests a collection first so the free figure counts less garbage; this makes every check
    // costly.
    System.gc();
    // Counts heap not yet allocated (max minus total) plus free space inside the allocated heap.
    long freeMemory=runtime.maxMemory()-runtime.totalMemory()+runtime.freeMemory();
    // Overloaded when running tasks reach maxLoad or free memory falls to a fifth of the max heap.
    // For example, 64 tasks, or 200 MB free of 1 GB.
    boolean result= load()<maxLoad && freeMemory>runtime.maxMemory()/5;
    if (result) {
      // Each success moves minDelay halfway back to 1000 (3000, 2000, 1500). Each overload adds
      // 1000, so repeated overloads lengthen retries linearly.
      minDelay=(1000+minDelay)/2;
    }
    else {
      minDelay+=1000;
    }
    return result;
  }
  
  /** When the elected node is overloaded, we must wait before trying to resubmit the request.
   * We simply put the request in a TimerTask in order to achieve later this rescheduling.
   * @param request the origninal request.
   * @return the size of the rescheduling delay.
   */
  private int submitDelayedRequest(ExecRequest request){
    // waitingTasks is guarded by this node's monitor, matching the decrement in DelayedSubmition.
    synchronized (this){
      waitingTasks++;
    }
    // The delay is minDelay plus an offset of 0..999 from the random int's magnitude. For example,
    // minDelay 2000 and a random value of -12345 give 2345.
    int delay=random.nextInt();
    if (delay<0){
      delay=((-delay)%1000)+minDelay;
    }
    else {
      delay=(delay%1000)+minDelay;
    }
    // Set on the original request, which the timer later resubmits as is.
    request.setRouteStatus(ExecRequest.ROUTE_DELAYED);
    logger.info("Request ["+request.getTaskId()+" "+request.getTaskURL()+"] delayed "+delay+"ms (final node overload).");
    sendEvent(TaskletEvent.DELAYED,new TaskletEvent(request,""+delay));
    // Each delayed request gets its own daemon Timer, and its resubmission runs on that timer's
    // thread; a stopped node's process is not kept alive by it.
    new Timer(true).schedule(new DelayedSubmition(this,request),delay);
    return delay;
  }
  
  /** Delayed submission.
   * This class extends the TimerTask class in order to perform the request submission later.
   */
  private class DelayedSubmition extends TimerTask{
    private ExecRequest request;
    private LocalNode node;
    
    /**
     * @param n the node the request is resubmitted to.
     * @param request the request to retransmit at the end of the scheduled (delayed) interval.
     */
    public DelayedSubmition(LocalNode n, ExecRequest request) {
      super();
      this.node=n;
      this.request=request;
    }
    /**
     * @see java.util.TimerTask#run()
     * The exec request is resubmitted to the node at the end of the delay
     */
    public void run() {
      // Decremented before resubmitting, so a request delayed again is counted once, not twice.
      synchronized (node){
        node.waitingTasks--;
      }
      // The returned request is dropped; outcomes reach clients only through events and reports.
      node.submitRequest(request);
    }
  }
  
  /**
   * Accept a task completion report.
   * If the task has a child node, a feedback is given to that node, else the task was run on this node.
   * The report is then relayed to the parent node, or to the local clients if there is no parent.
   * @param report the execution report.
   * @return this method always returns 0.
   */
  public int execReport(ExecReport report) {
    // A null child means this node is last in the path and ran the task. Otherwise the child
    // relayed it and gets load-based feedback. A null parent means this is the entry node.
    String child=report.getRequest().getChild(this);
    String parent=report.getRequest().getParent(this);
    if (child==null){
      synchronized (this){
        runnedTasks++;
      }
    }
    else {
      // send a feedback to the child node in the transfer path.
      antEngine.feedback(getNode(child),getFeedback(report));
    }
    if (parent==null){
      execReportToClient(report);
    }
    else {
      // relay the report to the parent node.
      getNode(parent).execReport(report);
    }
    return 0;
  }// exec Report
  
  /**
   * Register a listener for the events of a request, for a client in this node's process.
   * @param request the request, before it is submitted.
   * @param listener the listener of its events.
   */
  public void addTaskletListener(ExecRequest request,TaskletEventListener listener){
    eventDispatcher.register(request,listener);
  }
  
  /**
   * completed() makes the shared dispatcher drop the listeners of this task id after notifying
   * them.
   */
  public int execReportToClient(ExecReport report){
    logger.info("Report ["+report.getRequest().getTaskId()+" "+report.getRequest().getTaskURL()+"] available");
    eventDispatcher.completed(new TaskletEvent(report.getRequest(),report));
    return 0;
  }
  /* (non-Javadoc)
   * @see net.evterel.grant.core.Node#addNode(java.lang.String) */
  public Node addNode(String name) {
    // getNode creates and records an unknown name before it becomes active. An already active name
    // is left untouched.
    Node node=getNode(name);
    if (activeNodes.get(name)==null){
      activeNodes.put(name,node);
      logger.info("Node "+name+" added to active node set");
    }
    return node;
  }
  
  /**
   * Cache-like node access.
   * The nodes are permanently stored in the static hashtable knowNodes.
   * A node not yet known is created and appended to the known nodes file.
   * @param name the node name.
   * @return the node instance.
   */
  private Node getNode(String name) {
    // The lookup, creation and file append run under one lock, so one name never yields two nodes.
    // Java monitors are reentrant, so a LocalNode built inside may take this lock again.
    Node node=null;
    synchronized (knownNodes) {
      node=(Node)knownNodes.get(name);
      if (node==null){
        node=createNode(name);
        knownNodes.put(name, node);
        try {
          // Opened in append mode, so each new name adds one line.
          PrintStream ps=new PrintStream(new FileOutputStream(knownNodesFile,true));
          ps.println(name);
          ps.close();
        }
        catch (IOException e) {
          logger.warn("Can't update know nodes file : "+knownNodesFile+" ["+e.getMessage()+"].");
        }
        
      }
    }
    return node;
  }
  
  /**
   * Save the current node set in an RC file.
   * @param nodes the node set.
   * @param file the RC file.
   */
  private void saveNodes(Hashtable nodes,File file) {
    synchronized (nodes) {
      try {
        // Opened without append, so the file is rewritten with the current set.
        PrintStream ps=new PrintStream(new FileOutputStream(file));
        Enumeration keys=nodes.keys();
        while (keys.hasMoreElements()) {
          Object key=keys.nextElement();
          // The node itself is skipped, matching loadNodes, which ignores this node's own name.
          if (this!=nodes.get(key)) {
            ps.println(key);
          }
        }
        ps.close();
      }
      catch (IOException e) {
        logger.warn("Can't update nodes rc file : "+file+" ["+e.getMessage()+"].");
      }
    }//synch
    
  }//saveNodes
  
  /**
   * Load a node set from a previously saved node RC file.
   * @param nodes the node set.
   * @param file the rc file.
   */
  protected void loadNodes(Hashtable nodes,File file) {
    // An unreadable file only logs a warning and leaves the set as it was. Every name read is also
    // created and added to knownNodes.
    synchronized (nodes) {
    try {
      BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String str;
      do {
        str=br.readLine();
        if (str!=null&&!str.equals(getName())) {
          Node node=getNode(str);
          if (node!=null) {
            nodes.put(str,node);
          }
        }
      }
      while (str!=null);
      br.close();
    }
    catch (IOException e) {
      logger.warn("Can't read nodes rc file : "+file+" ["+e.getMessage()+"].");
    }
    }//synch
  }//loadNodes
  
  /**
   * Define the load threshold beyond which the current node refuses to schedule new tasks.
   * @param maxLoad the task execution threshold.
   */
  public void setMaxLoad(int maxLoad) {
    // Takes effect at the next checkLoad.
    this.maxLoad=maxLoad;
  }
  
  /**
   * Running tasks count.
   * @return the number of tasks running on this local node.
   */
  protected int getTaskCount(){
    return taskletManager.getRunningCount();
  }
  
  /**
   * Local node current load estimation.
   * The method uses the running tasks count given by the task manager.
   * @see net.evterel.grant.core.Node#load()
   */
  public float load() {
    // Load is the raw running-task count, compared to maxLoad and used in feedback 1/(1+load).
    return taskletManager.getRunningCount();
  }
  
  /**
   * Nodes not initialized.
   */
  public final static int STATE_STARTING=0;
  /** Node operational state.
   * Initial value used after the node RC configuration files load.
   */
  public final static int STATE_RUNNING=1;
  /** Grid full. */
  public final static int STATE_FULL=2;
  /** Node shutdown request has been sent to the node.
   */
  public final static int STATE_SHUTDOWN=3;
  /** Node has shutdown. */
  public final static int STATE_HALTED=4;
  
  /** The human readable name of the state values.
  This array is indexed by the STATE_XXX constant values.
  */
  public final static String[] STATES_NAME= new String[] {
    "starting","running","full","shutdown","halted"
  };
  
  /**
   * Updates the node state.
   * If the change is not allowed, a warning is logged and the state is kept.
   * @param newState the new node state identifier.
   * @return the resulting state of the node.
   */
  private int setState(int newState) {
    // Only STARTING to RUNNING and SHUTDOWN to HALTED are enforced. From any other state, every
    // change is accepted.
    boolean error=false;
    synchronized (this){
      switch (state){
        case STATE_STARTING:
          if (newState==STATE_RUNNING){
            state=newState;
          }
          else{
            error=true;
          }
          break;
        case STATE_SHUTDOWN:
          if (newState==STATE_HALTED){
            state=newState;
          }
          else{
            error=true;
          }
          break;
        default:
          state=newState;
      }
    }
    if (error){
      // newState must be 0..4, since it indexes STATES_NAME here.
      logger.warn("Wrong state change request from "+STATES_NAME[state]+" to "+STATES_NAME[newState]+" ignored.");
    }
    else{
      logger.info("Node state is now "+STATES_NAME[state]+".");
    }
    return state;
  }
  
  /**
   * Transmit event to the root node of the request.
   * @param id the task executon event identifier (SCHEDULED, DELAYED, RUNTIME, CANCELLED, COMPLETED).
   * @param te the event object (containing a reference to the task execution description and associated run time data).
   */
  public  void sendEvent(int id, TaskletEvent te){
    // Events go to the root node, the entry point whose dispatcher holds the client listeners. A
    // request with an empty path has not left this node, so this node is its root.
    String name=te.getExecRequest().getRootNodeName();
    Node node = name==null?this:getNode(name);
    if (node!=null){
      node.handleEvent(id,te);
    }
  }
  
  /**
   * Handle task event notification by passing it to the event dispatcher.
   * @param id the event identifier.
   * @param te the event description.
   */
  public void handleEvent(int id, TaskletEvent te){
    // Event ids outside the TaskletEvent constants are ignored.
    switch (id){
      case TaskletEvent.SCHEDULED:
        eventDispatcher.scheduled(te);
        break;
      case TaskletEvent.DELAYED:
        eventDispatcher.delayed(te);
        break;
      case TaskletEvent.RUNTIME:
        eventDispatcher.runtimeEvent(te);
        break;
      case TaskletEvent.CANCELLED:
        eventDispatcher.cancelled(te);
        break;
      case TaskletEvent.COMPLETED:
        eventDispatcher.completed(te);
        break;
      default:
        break;
    }
  }
  
  /**
   * Initiate shutdown of this node.
   * All tasks running on this node and the ant engine are stopped, then the node sets are saved.
   */
  public void shutdown() {
    logger.info(getName()+" shutdown requested");
    // SHUTDOWN comes first because HALTED is only accepted from it. Tasks and the engine stop
    // before the sets are saved.
    setState(STATE_SHUTDOWN);
    taskletManager.stopAll();
    antEngine.stop();
    // knownNodes is shared, so any node's shutdown rewrites the common file.
    saveNodes(knownNodes,knownNodesFile);
    saveNodes(activeNodes,activeNodesFile);
    logger.info(getName()+" shutdown completed");
    setState(STATE_HALTED);
  }
  
  /**
   * This method lists the set of known nodes.
   * @return the string array including the node name of each known node.
   * @see net.evterel.grant.core.Node#getKnownNodes()
   */
  public String[] getKnownNodes() {
    // Lists every node created through getNode in this VM, including this one, not just active
    // nodes.
    Object[] nodes = knownNodes.values().toArray();
    String[] result = new String[nodes.length];
    for (int i=0;i<nodes.length;i++){
      result[i]=((Node)nodes[i]).getName();
    }
    return result;
  }
  
  /**
   * Displays the current state of this node.
   * The returned string contains an XML grid node status descriptor, listing the known and active nodes.
   * @return the status string formatted in an XML file content.
   */
  public String status() {
    StringBuffer status=new StringBuffer();
    status.append("<?xml version=\"1.0\"?>\n");
    status.append("<grantNode "+ "name=\""+ getName()+ "\" "+ "status=\""+ STATES_NAME[state]+ "\" "+ "load=\""+ load()+ "\" "+ "runnedTasks=\""+ runnedTasks+ "\" "+ "routedTasks=\""+ routedTasks+ "\" "+ "runningTasks=\""+ taskletManager.getRunningCount()+ "\" "+ "waitingTasks=\""+ waitingTasks+ "\">\n");
    status.append("<knownNodes>\n");
    for (Iterator i=new Vector(knownNodes.values()).iterator();i.hasNext();){
      status.append("<node name=\""+((Node)i.next()).getName()+"\"/>\n");
    }
    status.append("</knownNodes>\n");
    status.append("<activeNodes>\n");
    for (Iterator i=new Vector(activeNodes.values()).iterator();i.hasNext();){
      status.append("<node name=\""+((Node)i.next()).getName()+"\"/>\n");
    }
    status.append("</activeNodes>\n");
    status.append("</grantNode>\n");
    return status.toString();
  }// status
  
  /**
   * @see net.evterel.grant.core.Node#removeNode(java.lang.String)
   */
  public void removeNode(String name) {
    // Only leaves the active set; the node stays known and getNode still returns it.
    activeNodes.remove(name);
  }
  
  /**
   * Evaluator hook: a candidate's weight in selection is its stored fitness.
   */
  public double fitness(Object go){
    return ((Node)go).getFitness();
  } //fitness
  
  /**
   * Dissipate the fitness of a node: it is averaged with 1.
   * @param go the ant node.
   */
  public void dissipate (Object go) {
    // Pulls fitness halfway toward 1: 3 becomes 2, then 1.5. A node starting at 0 becomes 0.5.
    Node node=(Node)go;
    node.setFitness((1+node.getFitness())/2);
  }
  
  /**
   * Add the feedback value to the fitness of the node.
   * @param go the ant node.
   * @param feedback the current task feedback.
   */
  public void feedback(Object go, float feedback) {
    // Added without cap, so often-rewarded nodes stay ahead until dissipation brings them back.
    Node node=(Node)go;
    node.setFitness(node.getFitness()+feedback);
  }
  
  static {
    // Node's static block runs before this one, so the RC dir is set. It ends with a separator, so
    // names append directly.
    knownNodesFile=new File(Node.getRCDir()+"knownNodes");
    activeNodesFile=new File(Node.getRCDir()+"activeNodes");
  }//static
}
