package net.evterel.grant.core;

/**
 * This interface is used to register callbacks to the Node class in order to instanciate Node proxy for each node protocol.
 * Such nodes can be declared dynamically thus enabling the node management at runtime.
 *
 */
public interface NodeFactory {
  /**
   * Receives the full name, protocol prefix included, as passed to Node.createNode.
   */
  public Node createNode(String name);
}
