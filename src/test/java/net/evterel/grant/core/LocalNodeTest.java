/*
 * Tests LocalNode and TaskletManager inside one VM. The cases cover: routing to the fitter of two
 * nodes and the fitness feedback that follows; refusal by a full or unreachable node, and retry
 * once it frees; saving the node sets on shutdown and restoring them; rejecting tasklets whose jar
 * or class cannot be had; not caching a cut-short download; and counting each tasklet end once.
 * Nodes come from TestSupport.newNode, which first clears saved sets. Specs point at an empty jar,
 * so classes load from the test class path. Checks on other threads' work poll status text with
 * waitFor.
 */
package net.evterel.grant.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.evterel.grant.xmlrpc.XMLrpcNodeFactory;

import org.junit.Test;

public class LocalNodeTest {

  private static String tasklet() throws Exception {
    return TestSupport.taskletSpec("net.evterel.grant.simul.TestTasklet");
  }

  /**
   * Quick ends at once, so its end can race the return of schedule.
   */
  public static class Quick extends AbstractTasklet {
    public void run() {}
  }

  /**
   * Broken throws an Error rather than an Exception, to check that even such an end is reported
   * and uncounted.
   */
  public static class Broken extends AbstractTasklet {
    public void run() {
      throw new NoClassDefFoundError("missing");
    }
  }

  @Test
  public void routesToTheFittestAndFeedsBackOnRouteAndReport() throws Exception {
    LocalNode entry=TestSupport.newNode("route-entry");
    LocalNode runner=TestSupport.newNode("route-runner");
    // addNode, given the name of a node built in this VM, is expected to return that same
    // LocalNode, so fitness set on runner is what the entry sees.
    assertTrue(entry.addNode("route-runner")==runner);
    // Fitness 0 on the entry and 5 on the runner make the runner the choice.
    entry.setFitness(0);
    runner.setFitness(5);
    ExecRequest request=new ExecRequest(tasklet(),"0");
    TaskletEventsTest.Recorder recorder=new TaskletEventsTest.Recorder();
    entry.addTaskletListener(request,recorder);
    ExecRequest result=entry.submitRequest(request);
    // The result carries the two-node route while the request passed in keeps an empty path, so
    // submitRequest is expected to work on a copy.
    assertEquals("|route-entry|route-runner",result.getRouterPath());
    assertEquals(ExecRequest.ROUTE_OK,result.getRouteStatus());
    assertEquals("",request.getRouterPath());
    assertTrue(TestSupport.waitFor(recorder.heard,"completed:0"));
    // 1/(1+2) for the route of two nodes, then 1/(1+1) for the report of a node running one task.
    assertEquals(5+1.0/3+0.5,runner.getFitness(),1e-6);
    // Routed counts stay on the entry and run counts stay on the runner.
    assertTrue(entry.status().contains("runnedTasks=\"0\" routedTasks=\"1\""));
    assertTrue(runner.status().contains("runnedTasks=\"1\" routedTasks=\"0\""));
    // Dissipation is expected to add one to the runner's fitness and then halve it: (1 + 5 + 1/3 +
    // 0.5) / 2, about 3.417.
    entry.dissipate(runner);
    assertEquals((1+5+1.0/3+0.5)/2,runner.getFitness(),1e-6);
  }

  @Test
  public void overloadedOrUnreachableNodeOnTheWayRefusesAndTheEntryRetries() throws Exception {
    LocalNode entry=TestSupport.newNode("overload-entry");
    LocalNode full=TestSupport.newNode("overload-full");
    entry.addNode("overload-full");
    entry.setFitness(0);
    full.setFitness(5);
    // A max load of 0 makes the fittest node refuse everything.
    full.setMaxLoad(0);
    ExecRequest result=entry.submitRequest(new ExecRequest(tasklet(),"0"));
    // The refusal comes back as ROUTE_OVERLOAD, gives the full node no fitness feedback, and
    // leaves the request waiting at the entry rather than at the full node.
    assertEquals(ExecRequest.ROUTE_OVERLOAD,result.getRouteStatus());
    assertEquals(5,full.getFitness(),1e-6);
    assertTrue(full.status().contains("waitingTasks=\"0\""));
    assertTrue(entry.status().contains("waitingTasks=\"1\""));
    // Raising the max load to 1 lets the waiting request through with no new submit, so the status
    // is polled until it has run.
    full.setMaxLoad(1);
    assertTrue(TestSupport.waitFor(TestSupport.status(full),"runnedTasks=\"1\""));
    // A node that cannot be reached takes nothing either.
    new XMLrpcNodeFactory();
    LocalNode entry2=TestSupport.newNode("down-entry");
    // Opening and then closing a server socket yields a local port that nothing listens on, so the
    // node of that name cannot be reached.
    ServerSocket closed=new ServerSocket(0);
    closed.close();
    String downName="xmlrpc+http://localhost:"+closed.getLocalPort();
    // Fitness 5 against the entry's 0 makes the route try the unreachable node first.
    entry2.addNode(downName).setFitness(5);
    entry2.setFitness(0);
    assertEquals(ExecRequest.ROUTE_OVERLOAD,entry2.submitRequest(new ExecRequest(tasklet(),"0")).getRouteStatus());
    // With the unreachable node removed and the entry's fitness at 1, the entry is left as the
    // only choice, so the waiting request runs there.
    entry2.removeNode(downName);
    entry2.setFitness(1);
    assertTrue(TestSupport.waitFor(TestSupport.status(entry2),"runnedTasks=\"1\""));
  }

  @Test
  public void shutdownHaltsAndSavesTheSetsThatANewNodeRestores() throws Exception {
    LocalNode node=TestSupport.newNode("save-node");
    node.addNode("save-peer");
    // Shutdown is expected to halt the node and write the activeNodes and knownNodes files under
    // Node.getRCDir, with the peer and without the node's own name.
    node.shutdown();
    assertTrue(node.status().contains("status=\"halted\""));
    String active=new String(Files.readAllBytes(new File(Node.getRCDir()+"activeNodes").toPath()));
    String known=new String(Files.readAllBytes(new File(Node.getRCDir()+"knownNodes").toPath()));
    assertTrue(active.contains("save-peer") && known.contains("save-peer"));
    assertFalse(active.contains("save-node") || known.contains("save-node"));
    // Built with the plain constructor instead of newNode, so the saved sets are not cleared and
    // the peer should come back among the active nodes.
    LocalNode restored=new LocalNode("save-restored");
    assertTrue(restored.status().split("<activeNodes>")[1].contains("\"save-peer\""));
  }

  @Test
  public void taskletThatCannotBePreparedIsNotScheduled() throws Exception {
    LocalNode node=TestSupport.newNode("prepare-node");
    TaskletManager manager=new TaskletManager(node);
    // A jar file that does not exist and a class that is not on the class path both fail with
    // SCHED_ERR_ACCESS.
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,
      manager.schedule(new ExecRequest("file:/no/such.jar#net.evterel.grant.simul.TestTasklet","0")));
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,
      manager.schedule(new ExecRequest(TestSupport.taskletSpec("no.such.Tasklet"),"0")));
    // No class after '#': the jar's manifest names it, and neither jar here does.
    String empty=TestSupport.taskletSpec("");
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,
      manager.schedule(new ExecRequest(empty.substring(0,empty.indexOf('#')),"0")));
    // This jar has a manifest, but the manifest holds only its version and names no class.
    File manifested=new File("manifested.jar").getAbsoluteFile();
    Manifest manifest=new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version","1.0");
    new JarOutputStream(new FileOutputStream(manifested),manifest).close();
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,
      manager.schedule(new ExecRequest(manifested.toURI().toString(),"0")));
    // None of the failed schedules leaves a tasklet counted as running.
    assertEquals(0,manager.getRunningCount());
    // The node tells its client, and does not claim the request.
    ExecRequest request=new ExecRequest(TestSupport.taskletSpec("no.such.Tasklet"),"0");
    TaskletEventsTest.Recorder recorder=new TaskletEventsTest.Recorder();
    node.addTaskletListener(request,recorder);
    // The route status stays ROUTE_PROGRESS, and the listener hears scheduled and then cancelled,
    // with no completion.
    assertEquals(ExecRequest.ROUTE_PROGRESS,node.submitRequest(request).getRouteStatus());
    assertEquals("scheduled cancelled ",recorder.heard.toString());
  }

  @Test
  public void downloadCutShortIsNotCached() throws Exception {
    // Called only so that empty.jar exists, to be read as the bytes the server sends.
    TestSupport.taskletSpec("");
    final byte[] jar=Files.readAllBytes(new File("empty.jar").toPath());
    // A backlog of two on loopback covers the two connections the server thread answers.
    final ServerSocket server=new ServerSocket(0,2,InetAddress.getLoopbackAddress());
    new Thread() {
      public void run() {
        try {
          // The first answer stops halfway, the second is whole.
          for (int length : new int[] {jar.length/2,jar.length}) {
            Socket socket=server.accept();
            socket.getInputStream().read(new byte[4096]);
            OutputStream out=socket.getOutputStream();
            // Both answers announce the full length, so the first body ends short of its
            // Content-Length when the socket closes.
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: "+jar.length+"\r\n\r\n").getBytes());
            out.write(jar,0,length);
            socket.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
    TaskletManager manager=new TaskletManager(TestSupport.newNode("download-node"));
    String url="http://localhost:"+server.getLocalPort()+"/cut.jar";
    // Deleting any cached copy for this URL makes the first schedule really download.
    new File(new TaskletJarCache(".").getCachedJarPath(url)).delete();
    String spec=url+"#"+Quick.class.getName();
    // The cut download fails with SCHED_ERR_ACCESS; the second schedule then downloads again and
    // succeeds, which shows that the partial copy was not kept in the cache.
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,manager.schedule(new ExecRequest(spec,"")));
    assertEquals(TaskletManager.SCHED_OK,manager.schedule(new ExecRequest(spec,"")));
  }

  @Test
  public void everyTaskletEndIsReportedOnceAndUncounted() throws Exception {
    LocalNode node=TestSupport.newNode("end-node");
    TaskletManager manager=new TaskletManager(node);
    // An instant tasklet may end before schedule returns.
    String quick=TestSupport.taskletSpec(Quick.class.getName());
    // Two hundred schedules give the race many chances; their results are not checked, only the
    // counts at the end.
    for (int i=0;i<200;i++) {
      manager.schedule(new ExecRequest(quick,""));
    }
    ExecRequest broken=new ExecRequest(TestSupport.taskletSpec(Broken.class.getName()),"");
    TaskletEventsTest.Recorder recorder=new TaskletEventsTest.Recorder();
    node.addTaskletListener(broken,recorder);
    assertEquals(TaskletManager.SCHED_OK,manager.schedule(broken));
    // A tasklet that throws an Error is expected to complete with code -1.
    assertTrue(TestSupport.waitFor(recorder.heard,"completed:-1"));
    // 200 Quick runs plus the Broken one make 201, and a running count back at 0 shows each end
    // was uncounted exactly once.
    assertTrue(TestSupport.waitFor(TestSupport.status(node),"runnedTasks=\"201\""));
    assertEquals(0,manager.getRunningCount());
  }
}
