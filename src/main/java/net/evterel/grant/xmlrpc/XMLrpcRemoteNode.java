/*
 * Client side of the node protocol: each Node method sends the matching grant.* XML-RPC call to a
 * remote NodeXMLrpcServer and unpacks its Hashtable reply. Arguments go in the positional order
 * the server methods declare, and addExecRequestToParams supplies the five request fields.
 * Failures are printed rather than thrown. The method then returns a fallback: an overloaded
 * request, -1, null, or nothing.
 */
package net.evterel.grant.xmlrpc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

import net.evterel.grant.core.ExecReport;
import net.evterel.grant.core.ExecRequest;
import net.evterel.grant.core.Node;
import net.evterel.grant.core.RemoteNode;
import net.evterel.grant.core.TaskletEvent;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

class XMLrpcRemoteNode extends RemoteNode
{
  /**
   * Holds the XML-RPC endpoint built in the constructor; it stays null if the URL was malformed.
   */
  private XmlRpcClient remoteNode;
  public ExecRequest submitRequest(ExecRequest request)
  {

    ExecRequest result = null;
    try
    {
      Vector params = new Vector();
      addExecRequestToParams(params, request);
      Hashtable res = (Hashtable)remoteNode.execute("grant.submitRequest",params);
      // Task id, URL and arguments come from the sent request; only the router path and status are
      // taken from the reply.
      result=new ExecRequest(request.getTaskId(),
	  request.getTaskURL(),
	  request.getArgs(),
	  (String)res.get("routerPath"),
	  (String)res.get("status"));
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
      + exception.code + ": "
      + exception.toString());
    }
    if (result==null)
    {
      // The node could not be reached or failed: it took nothing, as an overloaded node.
      result=request;
      result.setRouteStatus(ExecRequest.ROUTE_OVERLOAD);
    }
    return result;
  }
  public int execReport(ExecReport report)
  {
    // -1 is returned when the call fails; otherwise rc is whatever the remote node's execReport
    // returned.
    int rc=-1;
    try
    {
      Vector params = new Vector();
      addExecRequestToParams(params,report.getRequest());
      params.addElement(new Integer(report.getCr()));
      // The time is narrowed to int to match the int parameter of the server's execReport.
      params.addElement(new Integer((int)report.getTime()));
      params.addElement(new Double(report.getNodeLoad()));
      Hashtable result = (Hashtable)remoteNode.execute("grant.execReport",params);
      rc = ((Integer)result.get("rc")).intValue();
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + Integer.toString(exception.code) + ": "
			 + exception.toString());
    }
    return rc;
  }

  public void removeNode(String node)
  {
    try
    {
      Vector params = new Vector();
      params.add(node);
      remoteNode.execute("grant.removeNode",params);
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + exception.code + ": "
			 + exception.toString());
      exception.printStackTrace();
    }
  }

  public Node addNode(String node)
  {
    try
    {
      Vector params = new Vector();
      params.add(node);
      remoteNode.execute("grant.addNode",params);
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + exception.code + ": "
			 + exception.toString());
      exception.printStackTrace();
    }
    // The remote side returns an empty struct, so no Node is handed back.
    return null;
  }
  public void handleEvent(int cmd, TaskletEvent te)
  {
    try
    {
      Vector params = new Vector();
      // The command goes first, ahead of the request fields and the data string, matching the
      // server's handleEvent signature.
      params.addElement(new Integer(cmd));
      addExecRequestToParams(params,te.getExecRequest());
      params.addElement(te.getData().toString());
      remoteNode.execute("grant.handleEvent",params);
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + exception.code + ": "
			 + exception.toString());
      exception.printStackTrace();
    }
  }
  public String status()
  {
    String result=null;
    try
    {
      Vector params = new Vector();
      Hashtable res = (Hashtable)remoteNode.execute("grant.status",params);
      result=(String)res.get("status");
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + exception.code + ": "
			 + exception.toString());
    }
    return result;
  }
  public void shutdown()
  {
    try
    {
      Vector params = new Vector();
      remoteNode.execute("grant.shutdown",params);
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + exception.code + ": "
			 + exception.toString());
    }
  }
  public float load()
  {
    // -1 is returned when the call fails.
    float result=-1f;
    try
    {
      Vector params = new Vector();
      Hashtable res = (Hashtable)remoteNode.execute("grant.load",params);
      result=((Double)res.get("load")).floatValue();
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    catch (XmlRpcException exception)
    {
      System.err.println("JavaClient: XML-RPC Fault #"
			 + exception.code + ": "
			 + exception.toString());
    }
    return result;
  }
  public XMLrpcRemoteNode(String remoteNodeURI)
  {
    super(remoteNodeURI);
    try
    {
      String rnn = getName();
      rnn = rnn.substring(rnn.indexOf("+")+1);
      remoteNode=new XmlRpcClient(rnn);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
  }

  public String [] getKnownNodes()
  {
    // Always null; this node reports no known nodes.
    return null;
  }
  private void addExecRequestToParams(Vector params, ExecRequest request)
  {
    params.addElement(request.getTaskId());
    params.addElement(request.getTaskURL());
    params.addElement(request.getArgs());
    params.addElement(request.getRouterPath());
    // The route status is sent as a decimal string. Together these five values fill the leading
    // String parameters of the server's submitRequest, execReport and handleEvent.
    params.addElement(""+request.getRouteStatus());
  }
}
