/*
 * Serves a node over HTTP inside the org.mortbay server. POST bodies are XML-RPC calls executed
 * against the NodeXMLrpcServer registered under the name "grant". GET requests return either the
 * node's status XML or a stored tasklet output file. handle routes only GET and POST; any other
 * method is left unanswered and is not marked handled.
 */
package net.evterel.grant.xmlrpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import net.evterel.grant.core.Node;
import net.evterel.util.Logger;

import org.apache.xmlrpc.XmlRpcServer;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class NodeHttpHandler extends AbstractHttpHandler
{
  private XmlRpcServer xmlServer;
  private Node node;
  private NodeXMLrpcServer xmlrpcNode;

  public NodeHttpHandler(Node node, NodeXMLrpcServer xmlrpcNode)
  {
    super();
    this.node=node;
    this.xmlrpcNode=xmlrpcNode;
    xmlServer = new XmlRpcServer();
    // Registering under "grant" maps an XML-RPC method name such as grant.submitRequest to the
    // public method of the same name on xmlrpcNode.
    xmlServer.addHandler("grant",this.xmlrpcNode);
  }
	
	
  public void handle( String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException
  {
    String method = request.getMethod();
 
    if ("GET".equals( method)) handleGet( pathInContext, pathParams, request, response);
    else if ("POST".equals( method)) handlePost( pathInContext, pathParams, request, response);
  }

  public void handlePost( String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException
  {
    byte [] result = xmlServer.execute(request.getInputStream());

    response.setContentType("text/xml");
    // The whole reply is built in memory first, so its exact length can be sent before the body.
    response.setContentLength(result.length);

    OutputStream out= response.getOutputStream();
    out.write(result);
    out.close();
  }

  public void handleGet( String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException
  {
    if ("/".equals(pathInContext)) sendNodeStatus(request, response);
    else if ("/out".equals(pathInContext)) sendTaskletOutput(request, response);
    else 
    {
      response.setStatus(404);
      request.setHandled(true);
    }
  }

  private void sendNodeStatus(HttpRequest request, HttpResponse response)
  {
    response.setStatus(200);
    response.setContentType("text/xml");
    PrintWriter pw=new PrintWriter(response.getOutputStream());
    pw.print(node.status());
    request.setHandled(true);
    pw.close();
  }

  private void sendTaskletOutput(HttpRequest request, HttpResponse response)
  {
    String tpid = request.getParameter("tpid");
    // A tpid of 42 reads out-42.grant, and a missing tpid yields out-null.grant. A tpid holding a
    // separator, such as ../x, gives a file with a parent directory and is refused by the check
    // below.
    File out = new File("out-"+tpid+".grant");
    // only serve output files of the working directory
    if (out.exists() && out.getParent()==null)
    {
      response.setStatus(200);
      try
      {
        OutputStream os = response.getOutputStream();
        InputStream is = new FileInputStream(out);
        int c;
        while ((c=is.read())>=0) os.write(c);
        is.close();
        os.close();
      } catch (IOException e)
      {
        Logger.getSLogger("net.evterel.grant")
          .error("Can't send tasklet ["+tpid+"] : "+e.getMessage());
      }
    } else
    {
      response.setStatus(404);
    }
    request.setHandled(true);
  }
}
