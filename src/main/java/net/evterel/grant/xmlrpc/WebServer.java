package net.evterel.grant.xmlrpc;

import net.evterel.grant.core.Node;
import net.evterel.util.Logger;
import net.evterel.util.SLogger;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;

/**
 * The node's HTTP server: a Jetty HttpServer whose root context is served by a NodeHttpHandler.
 */
public class WebServer
{
  private HttpServer server;
  private static SLogger logger=Logger.getSLogger("net.evterel.grant");

  public WebServer(int port, Node node, NodeXMLrpcServer xmlrpcNode)
  {
    server=new HttpServer();
    SocketListener listener=new SocketListener();
    listener.setPort(port);
    server.addListener(listener);
    HttpContext context=server.addContext("/");
    context.addHandler(new NodeHttpHandler(node, xmlrpcNode));
  }

  public void start()
  {
    try
    {
      server.start();
    } catch (Exception e)
    {
      logger.error("Can't start the web server : "+e);
    }
  }

  /**
   * Stops the server from another thread, a moment later, so that the request asking for it
   * still gets its answer.
   */
  public void shutdown()
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(500);
          server.stop();
        } catch (InterruptedException e)
        {
          logger.warn("Web server stop interrupted");
        }
      }
    }.start();
  }
}
