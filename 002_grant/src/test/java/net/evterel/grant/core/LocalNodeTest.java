package net.evterel.grant.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LocalNodeTest {

  private static String tasklet() throws Exception {
    return TestSupport.taskletSpec("net.evterel.grant.simul.TestTasklet");
  }

  @Test
  public void routesToTheFittestAndFeedsBackOnRouteAndReport() throws Exception {
    LocalNode entry=TestSupport.newNode("route-entry");
    LocalNode runner=TestSupport.newNode("route-runner");
    assertTrue(entry.addNode("route-runner")==runner);
    entry.setFitness(0);
    runner.setFitness(5);
    ExecRequest request=new ExecRequest(tasklet(),"0");
    TaskletEventsTest.Recorder recorder=new TaskletEventsTest.Recorder();
    entry.addTaskletListener(request,recorder);
    ExecRequest result=entry.submitRequest(request);
    assertEquals("|route-entry|route-runner",result.getRouterPath());
    assertEquals(ExecRequest.ROUTE_OK,result.getRouteStatus());
    assertEquals("",request.getRouterPath());
    assertTrue(TestSupport.waitFor(recorder.heard,"completed:0"));
    // 1/(1+2) for the route of two nodes, then 1/(1+1) for the report of a node running one task.
    assertEquals(5+1.0/3+0.5,runner.getFitness(),1e-6);
    assertTrue(entry.status().contains("runnedTasks=\"0\" routedTasks=\"1\""));
    assertTrue(runner.status().contains("runnedTasks=\"1\" routedTasks=\"0\""));
    entry.dissipate(runner);
    assertEquals((1+5+1.0/3+0.5)/2,runner.getFitness(),1e-6);
  }

  @Test
  public void overloadedNodeOnTheWayRefusesAndTheEntryRetries() throws Exception {
    LocalNode entry=TestSupport.newNode("overload-entry");
    LocalNode full=TestSupport.newNode("overload-full");
    entry.addNode("overload-full");
    entry.setFitness(0);
    full.setFitness(5);
    full.setMaxLoad(0);
    ExecRequest result=entry.submitRequest(new ExecRequest(tasklet(),"0"));
    assertEquals(ExecRequest.ROUTE_OVERLOAD,result.getRouteStatus());
    assertEquals(5,full.getFitness(),1e-6);
    assertTrue(full.status().contains("waitingTasks=\"0\""));
    assertTrue(entry.status().contains("waitingTasks=\"1\""));
    full.setMaxLoad(1);
    assertTrue(TestSupport.waitFor(new Object() {
      public String toString() { return full.status(); }
    },"runnedTasks=\"1\""));
  }

  @Test
  public void shutdownHaltsAndSavesTheSetsThatANewNodeRestores() throws Exception {
    LocalNode node=TestSupport.newNode("save-node");
    node.addNode("save-peer");
    node.shutdown();
    assertTrue(node.status().contains("status=\"halted\""));
    String active=new String(Files.readAllBytes(new File(Node.getRCDir()+"activeNodes").toPath()));
    String known=new String(Files.readAllBytes(new File(Node.getRCDir()+"knownNodes").toPath()));
    assertTrue(active.contains("save-peer") && known.contains("save-peer"));
    assertFalse(active.contains("save-node") || known.contains("save-node"));
    LocalNode restored=new LocalNode("save-restored");
    assertTrue(restored.status().split("<activeNodes>")[1].contains("\"save-peer\""));
  }

  @Test
  public void taskletThatCannotBePreparedIsNotScheduled() throws Exception {
    TaskletManager manager=new TaskletManager(TestSupport.newNode("prepare-node"));
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,
      manager.schedule(new ExecRequest("file:/no/such.jar#net.evterel.grant.simul.TestTasklet","0")));
    assertEquals(TaskletManager.SCHED_ERR_ACCESS,
      manager.schedule(new ExecRequest(TestSupport.taskletSpec("no.such.Tasklet"),"0")));
    assertEquals(0,manager.getRunningCount());
  }
}
