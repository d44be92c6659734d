/*
 * Exposes a Node through XML-RPC and provides the command-line tool that starts a node or sends
 * commands to one. The public instance methods are the remote interface: each rebuilds an
 * ExecRequest from the five strings a caller sends, delegates to the node and wraps the answer in
 * a Hashtable, which XML-RPC sends as a struct. main merges defaults, a properties file and
 * command-line switches, then works out the node URL. It then either starts a local node with a
 * WebServer or talks to a node through XMLrpcRemoteNode.
 */
package net.evterel.grant.xmlrpc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

import net.evterel.grant.core.ExecReport;
import net.evterel.grant.core.ExecRequest;
import net.evterel.grant.core.LocalNode;
import net.evterel.grant.core.Node;
import net.evterel.grant.core.TaskletEvent;
import net.evterel.util.AbstractConfigChecker;
import net.evterel.util.ConfigHandler;

public class NodeXMLrpcServer implements Runnable
{
  private Node node;
  private WebServer webserver;
  /**
   * Returns the router path and route status the node assigned; the status goes back as a decimal
   * string, the same form in which the request's status arrives.
   */
  public Hashtable submitRequest(String taskId, String taskURL, String args, String routerPath, String status)
  {
    Hashtable result = new Hashtable();
    ExecRequest request = new ExecRequest(taskId, taskURL, args, routerPath, status);
    request = node.submitRequest(request);
    result.put("routerPath", request.getRouterPath());
    result.put("status", ""+request.getRouteStatus());
    return result;
  }
  public Hashtable execReport(String taskId, String taskURL, String args, 
    String routerPath, String status, int cr, int time, double nodeLoad)
  {
    Hashtable result = new Hashtable();
    ExecRequest request = new ExecRequest(taskId, taskURL, args, routerPath, status);
    // nodeLoad arrives as a double, the XML-RPC floating type, and is narrowed to float for
    // ExecReport.
    ExecReport report = new ExecReport(request, cr, time, (float)nodeLoad);
    result.put("rc", new Integer(node.execReport(report)));
    return result;
  }
  public Hashtable load()
  {
    Hashtable result = new Hashtable();
    result.put("load",new Double(node.load()));
    return result;
  }

  public Hashtable status()
  {
    Hashtable result = new Hashtable();
    result.put("status",node.status());
    return result;
  }

  public Hashtable shutdown()
  {
    Hashtable result = new Hashtable();
    // The web server is stopped before the node, and the returned struct is empty.
    webserver.shutdown();
    node.shutdown();
    return result;
  }

  public Hashtable addNode(String rnn)
  {
    node.addNode(rnn);
    return new Hashtable();
  }

  public Hashtable removeNode(String rnn)
  {
    node.removeNode(rnn);
    return new Hashtable();
  }
  public Hashtable handleEvent(int cmd, String taskId, String taskURL, String 
    args, String routerPath, String status, String data)
  {
    ExecRequest request = new ExecRequest(taskId, taskURL, args, routerPath, status);
    node.handleEvent(cmd, new TaskletEvent(request, data));
    return new Hashtable();
  }

  public NodeXMLrpcServer(Node node)
  {
    // Listens on port 80.
    this(node, DEFAULT_HTTP_PORT);
  }

  public NodeXMLrpcServer(Node node, int port)
  {
    this.node=node;
    webserver=new WebServer(port, node, this);
  }

  public void run()
  {
    webserver.start();
  }
  public static void main(String []args)
  {
    Properties defaultConfig = new Properties();
    defaultConfig.setProperty("port",""+DEFAULT_HTTP_PORT); // -port
    defaultConfig.setProperty("maxload",""+DEFAULT_MAXLOAD); // -maxload
    
    // cmd stays CMD_HELP when there are no arguments or the command is unknown; knownSwitches then
    // stays empty, so every switch is rejected as well.
    int cmd = CMD_HELP;
    String knownSwitches="";
    String myHostName = "";
    try {
      myHostName = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e1)
    {
      myHostName = "localhost";
    }
    defaultConfig.setProperty("node", myHostName); // -node
    if (args.length<=0) 
    {
      cmd=CMD_HELP;
    } else if ("start".equals(args[0]))
    {
      cmd=CMD_START;
      // Each command lists the switches it accepts, padded with spaces, and the checker below
      // rejects any other switch with code 4.
      knownSwitches=" node port maxload ";
    } else if ("stop".equals(args[0]))
    {
      cmd=CMD_STOP;
      knownSwitches=" node port ";
    } else if ("add".equals(args[0]))
    {
      knownSwitches=" node port rnode ";
      cmd=CMD_ADD;
    } else if ("remove".equals(args[0]))
    {
      knownSwitches=" node port rnode ";
      cmd=CMD_REMOVE;
    } else if ("status".equals(args[0]))
    {
      cmd=CMD_STATUS;
      knownSwitches=" node port ";
    } else if ("submit".equals(args[0]))
    {
      knownSwitches=" node port tasklet targ ";
      cmd=CMD_SUBMIT;
    } else System.out.println("Unknown command :"+args[0]);
    final String fknownSwitches=knownSwitches;
    AbstractConfigChecker defaultChecks = new AbstractConfigChecker()
    {
      public int checkProperty(String name, String value)
      {
        if (fknownSwitches.indexOf(name)<0)
        {
          System.err.println("Unsupported option : -"+name+" "+value);
          return 4;
        } else return 0;
      }
    };
    ConfigHandler conf = new ConfigHandler(defaultConfig,"~/.grant/grant.properties",
                                     args, defaultChecks);
    // Any nonzero result from loading, such as a rejected switch, falls back to printing help.
    if (conf.load() !=0) cmd=CMD_HELP;
    
    Properties config=conf.get();

    String nn = config.getProperty("node");
    if ((nn==null)||(myHostName.equals(nn)))
    {
      nn="xmlrpc+http://"+myHostName;
      int port=Integer.parseInt(config.getProperty("port"));
      if (port != DEFAULT_HTTP_PORT) nn+=":"+port;
    }
    switch (cmd)
    {
    case CMD_HELP: help(); break;
    case CMD_START: 
      cmdStart(nn,
        Integer.parseInt(config.getProperty("port")), 
        Integer.parseInt(config.getProperty("maxload"))); 
      break;
    case CMD_STOP: 
      // stop, status, add and remove all go through an XMLrpcRemoteNode, even when nn names this
      // host.
      new XMLrpcRemoteNode(nn).shutdown();
      break;
    case CMD_SUBMIT: 
      cmdSubmit(nn,config.getProperty("tasklet"),config.getProperty("targ",""));
      break;
    case CMD_STATUS:
      XMLrpcRemoteNode xmlrpcNode= new XMLrpcRemoteNode(nn);
      System.out.println(xmlrpcNode.status());
      break;
    case CMD_ADD:
      xmlrpcNode= new XMLrpcRemoteNode(nn);
      xmlrpcNode.addNode(config.getProperty("rnode"));
      break;
    case CMD_REMOVE:
      xmlrpcNode= new XMLrpcRemoteNode(nn);
      xmlrpcNode.removeNode(config.getProperty("rnode"));
      break;
    }
  }
  public static void cmdStart(String nn, int port, int maxload)
  {
    // registers the xmlrpc node factories
    new XMLrpcNodeFactory();
      // The factory object created above is discarded; only the schemes its constructor registered
      // are kept.
      LocalNode myNode = new LocalNode(nn);
      myNode.setMaxLoad(maxload);
      NodeXMLrpcServer rt = new NodeXMLrpcServer(myNode, port);
      // run calls webserver.start on this thread.
      rt.run();
  }
  public static void cmdSubmit(String nn,String tasklet,String targ)
  {
    // Without -tasklet nothing is sent and help is printed; targ defaults to an empty string in
    // main.
    if (tasklet==null) help();
    else
    {
      ExecRequest er = new ExecRequest(tasklet,targ);
      Node node=new XMLrpcRemoteNode(nn);
      node.submitRequest(er);
    }
  }
  public static void help()
  {
    System.out.println("Grant xmlrpc node server.");
    System.out.println("Known commands :");
    System.out.println("\tstart|stop|add|remove|status|submit");
    System.out.println("\tstart [-port numPort] [-maxload max] : start node server on localhost.");
    System.out.println("\tstop [-node nodeURL] : send stop request to server.");
    System.out.println("\tadd [-node nodeURL] -rnode rnodeURL : add rnodeURL to nodeURL's active nodes list.");
    System.out.println("\tremove [-node nodeURL] -rnode rnodeURL : remove rnodeURL frome nodeURL's active nodes list.");
    System.out.println("\tsubmit [-node nodeURL] -tasklet tasklet_spec [-targ tasklets_args] : schedule job.");
  }
  static final int CMD_HELP=0;
  static final int CMD_START=1;
  static final int CMD_STOP=2;
  static final int CMD_ADD=3;
  static final int CMD_REMOVE=4;
  static final int CMD_STATUS=5;
  static final int CMD_SUBMIT=6;
  /**
   * Also decides whether main appends a port suffix to the node URL.
   */
  static final int DEFAULT_HTTP_PORT=80;
  static final int DEFAULT_MAXLOAD=64;
}
