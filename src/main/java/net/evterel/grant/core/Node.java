package net.evterel.grant.core;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This abstract is the common super-class for all Grant nodes objects.
 * Proxy nodes to specific instances should extend this class.
 * The primary interface contains routing, status monitoring and task execution report operations.
 */
public abstract class Node {
  
  /**
   * Set once in the static block; it always ends with the file separator.
   */
  private static String grantRCDir;
  
  private String name;
  
  /**
   * Node fitness used for the node selection during the routing.
   */
  private double fitness;
  
  /**
   * The request to send to selected node.
   * The returned request provide the deployment information.
   */
  public abstract ExecRequest submitRequest(ExecRequest request);
  
  public abstract int execReport(ExecReport report);
  
  public String getName() {
    return name;
  }

  public abstract Node addNode(String name);

  public abstract void removeNode(String name);

  public abstract void handleEvent(int eventId, TaskletEvent te);
  
  public abstract String status();
  
  public abstract void shutdown();

  public abstract String[] getKnownNodes();
  
  public abstract float load();
  
  /**Instanciate and return a new Node instance from nodeName.
   * The part of the name before the first ':' is used as protocol to look up a registered node factory. When no factory is registered for it, a LocalNode is created.
   * @param nodeName contain grant node name and optionnaly protocol information.
   * @return new Node instance
   */
  public static Node createNode(String nodeName) {
    // The protocol is the text before the first ':', or the whole name if there is none. "x:h"
    // looks up "x"; a name with no factory yields a LocalNode. A name with no token makes
    // nextToken throw.
    StringTokenizer st = new StringTokenizer(nodeName,":");
    String protocol = st.nextToken();
    NodeFactory nodeFactory = (NodeFactory)nodeFactories.get(protocol);
    Node node;
    if (nodeFactory!=null)
      node = nodeFactory.createNode(nodeName);
    else
      node = new net.evterel.grant.core.LocalNode(nodeName);
    return node;
  }
  
/**
 * Register a new generic node type using a protocol identifier
   * @param protocol the protocol identifier.
   * @param nodeFactory the factory creating nodes for this protocol.
   */
  public static void registerNodeFactory(String protocol,NodeFactory nodeFactory)
  {
    // Registering a protocol again replaces its previous factory.
    nodeFactories.put(protocol,nodeFactory);
  } 
  
  /**
   * Creates a new instance of Node
   * @param name the node name.
   */
  protected Node(String name) {
    this.name=name;
  }
  
  /**
   * Starts at 0 unless set; LocalNode sets its own fitness to 1.
   */
  protected double getFitness() {
    return fitness;
  }
  
  protected void setFitness(double fitness) {
    this.fitness=fitness;
  }
  
  /**
   * Return the name of the RC directory used to save restore the grid node configuration.
   * @return the grid RC dir.
   */
  protected static String getRCDir() {
    return grantRCDir;
  }

  private static Hashtable nodeFactories = new Hashtable();
  
  static {
    // Resolves to the home directory plus .grant and a trailing separator. mkdir returning false,
    // for example when the directory exists, is ignored.
    grantRCDir=System.getProperty("user.home")+System.getProperty("file.separator")+".grant"+System.getProperty("file.separator");
    File f = new File(grantRCDir);
    f.mkdir();
  }
}
