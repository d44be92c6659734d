/*
 * Registers itself for the schemes xmlrpc, xmlrpc+http and http on construction, and turns any
 * such node name into an XMLrpcRemoteNode.
 */
package net.evterel.grant.xmlrpc;

import net.evterel.grant.core.Node;
import net.evterel.grant.core.NodeFactory;

public class XMLrpcNodeFactory implements NodeFactory
{
  public XMLrpcNodeFactory()
  {
    Node.registerNodeFactory("xmlrpc", this);
    Node.registerNodeFactory("xmlrpc+http", this);
    Node.registerNodeFactory("http", this);
  }
  public Node createNode(String nodeNameuri)
  {
    return new XMLrpcRemoteNode(nodeNameuri);
  }
}
