/*
 * Tests a node reached through XMLrpcRemoteNode. One test starts a server through
 * NodeXMLrpcServerTest, sends it a finished-run report and checks the log line, the run counter in
 * the status and the load. The other launches a node as a separate Java process in its own home
 * directory, adds a peer, stops it and starts it again, to show the peer list is written to
 * .grant/activeNodes on stop and read back on start.
 */
package net.evterel.grant.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.evterel.grant.core.ExecReport;
import net.evterel.grant.core.ExecRequest;
import net.evterel.grant.core.TestSupport;

import org.junit.Test;

/**
 * Nodes talking over the wire.
 */
public class XMLrpcRemoteNodeTest {

  @Test
  public void reportAndLoadCrossTheWire() throws Exception {
    StringBuffer log=TestSupport.log();
    String name=NodeXMLrpcServerTest.start();
    XMLrpcRemoteNode remote=new XMLrpcRemoteNode(name);
    ExecRequest ran=new ExecRequest("wire-1","file:/t.jar#T","","|"+name,"1");
    // A return code of 0 means the remote node accepted the report.
    assertEquals(0,remote.execReport(new ExecReport(ran,0,1234,2.5f)));
    assertTrue(log.toString().contains("Report [wire-1 file:/t.jar#T] available"));
    assertTrue(remote.status().contains("runnedTasks=\"1\""));
    assertEquals(0f,remote.load(),0);
  }

  @Test
  public void stoppedNodeProcessEndsAndRestartRestoresItsSets() throws Exception {
    File home=new File("stop-home");
    // Deleting any file left by an earlier run means the later check only passes if this run wrote
    // it.
    new File(home,".grant/activeNodes").delete();
    String name="xmlrpc+http://localhost:"+NodeXMLrpcServerTest.freePort();
    String peer="xmlrpc+http://localhost:"+NodeXMLrpcServerTest.freePort();
    String[] start={"net.evterel.grant.xmlrpc.NodeXMLrpcServer","start","-port",name.substring(name.lastIndexOf(':')+1),"-node",name};
    // toString sends a fresh status command on each call, so waitFor can poll this object until
    // the node reports running.
    Object status=new Object() {
      public String toString() { return NodeXMLrpcServerTest.run("status","-node",name); }
    };
    Process node=TestSupport.java(home,start);
    assertTrue(TestSupport.waitFor(status,"running"));
    NodeXMLrpcServerTest.run("add","-node",name,"-rnode",peer);
    assertEquals("",NodeXMLrpcServerTest.run("stop","-node",name));
    assertTrue(node.waitFor(10,TimeUnit.SECONDS));
    assertEquals(0,node.exitValue());
    assertTrue(new String(Files.readAllBytes(new File(home,".grant/activeNodes").toPath())).contains(peer));
    node=TestSupport.java(home,start);
    try {
      assertTrue(TestSupport.waitFor(status,"running"));
      // Only the text after the activeNodes tag is searched, so the peer must appear in that set
      // and not just elsewhere in the status.
      assertTrue(status.toString().split("<activeNodes>")[1].contains(peer));
    } finally {
      NodeXMLrpcServerTest.run("stop","-node",name);
      assertTrue(node.waitFor(10,TimeUnit.SECONDS));
    }
  }
}
