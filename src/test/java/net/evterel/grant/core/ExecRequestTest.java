/*
 * Tests the router path of ExecRequest. Appending nodes gives a new request and leaves the
 * original empty. The path string "|a|b" rebuilds into a request with the same root, status and
 * task id. Along a path, each node's parent and child are looked up, and membership is checked.
 * Named is a RemoteNode whose operations are all stubs, so only its name matters.
 */
package net.evterel.grant.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExecRequestTest {

  static class Named extends RemoteNode {
    Named(String name) { super(name); }
    public ExecRequest submitRequest(ExecRequest request) { return null; }
    public int execReport(ExecReport report) { return 0; }
    public Node addNode(String name) { return null; }
    public void removeNode(String name) {}
    public void handleEvent(int eventId, TaskletEvent te) {}
    public String status() { return null; }
    public void shutdown() {}
    public String[] getKnownNodes() { return null; }
    public float load() { return 0; }
  }

  private Node a=new Named("a"), b=new Named("b"), c=new Named("c"), d=new Named("d");

  @Test
  public void pathEncodesAndDecodes() {
    ExecRequest fresh=new ExecRequest("url","args");
    assertEquals("",fresh.getRouterPath());
    assertNull(fresh.getRootNodeName());
    ExecRequest ab=fresh.appendNode(a).appendNode(b);
    assertEquals(0,fresh.getLength());
    assertEquals("|a|b",ab.getRouterPath());
    // The rebuilding constructor takes the task id, url, args, path string and a status text; the
    // status text given here is expected to read back as ROUTE_OK.
    ExecRequest decoded=new ExecRequest(ab.getTaskId(),"url","args",ab.getRouterPath(),"1");
    assertEquals("|a|b",decoded.getRouterPath());
    assertEquals("a",decoded.getRootNodeName());
    assertEquals(ExecRequest.ROUTE_OK,decoded.getRouteStatus());
    assertEquals(fresh.getTaskId(),decoded.getTaskId());
    // Two fresh requests are expected to get different task ids.
    assertFalse(fresh.getTaskId().equals(new ExecRequest("url","args").getTaskId()));
  }

  @Test
  public void parentChildAndMember() {
    ExecRequest abc=new ExecRequest("url","").appendNode(a).appendNode(b).appendNode(c);
    // On a|b|c the first node has no parent and the last has no child, and a node that is not on
    // the path has neither.
    assertNull(abc.getParent(a));
    assertEquals("a",abc.getParent(b));
    assertEquals("b",abc.getParent(c));
    assertEquals("b",abc.getChild(a));
    assertEquals("c",abc.getChild(b));
    assertNull(abc.getChild(c));
    assertTrue(abc.member(b));
    assertFalse(abc.member(d));
    assertNull(abc.getParent(d));
    assertNull(abc.getChild(d));
  }
}
