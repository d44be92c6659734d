/*
 * Tests how tasklet events reach listeners: first through a TaskletEventDispatcher alone, keyed by
 * request, then through a LocalNode running EventTasklet and Quick, and last on an overloaded node
 * that delays before running. Recorder turns each callback into a word in a StringBuffer, so a
 * whole sequence is compared as one string. The node tests poll that buffer with waitFor because
 * events arrive from tasklet threads.
 */
package net.evterel.grant.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskletEventsTest {

  /**
   * Completion data is an ExecReport and is recorded by its getCr value; other events record
   * getData as it is.
   */
  static class Recorder implements TaskletEventListener {
    StringBuffer heard=new StringBuffer();
    public void scheduled(TaskletEvent te) { heard.append("scheduled "); }
    public void delayed(TaskletEvent te) { heard.append("delayed:"+te.getData()+" "); }
    public void runtimeEvent(TaskletEvent te) { heard.append("runtime:"+te.getData()+" "); }
    public void cancelled(TaskletEvent te) { heard.append("cancelled "); }
    public void completed(TaskletEvent te) {
      heard.append("completed:"+((ExecReport)te.getData()).getCr()+" ");
    }
  }

  @Test
  public void dispatcherServesTheRequestsListenersUntilItEnds() {
    TaskletEventDispatcher dispatcher=new TaskletEventDispatcher();
    ExecRequest one=new ExecRequest("url",""), two=new ExecRequest("url","");
    Recorder first=new Recorder(), second=new Recorder(), other=new Recorder();
    // Two listeners on one request and a third on another check that events go only to the
    // listeners of their own request.
    dispatcher.register(one,first);
    dispatcher.register(one,second);
    dispatcher.register(two,other);
    dispatcher.scheduled(new TaskletEvent(one));
    dispatcher.runtimeEvent(new TaskletEvent(one,"x"));
    dispatcher.completed(new TaskletEvent(one,new ExecReport(one,3,10,0)));
    // Events after the end are expected to be dropped: this delayed event after the completion of
    // one is not recorded, and once two is cancelled its later scheduled event is not heard
    // either.
    dispatcher.delayed(new TaskletEvent(one,"5"));
    dispatcher.cancelled(new TaskletEvent(two));
    dispatcher.scheduled(new TaskletEvent(two));
    assertEquals("scheduled runtime:x completed:3 ",first.heard.toString());
    // Both listeners of one request hear the same sequence.
    assertEquals(first.heard.toString(),second.heard.toString());
    assertEquals("cancelled ",other.heard.toString());
  }

  @Test
  public void localClientHearsItsOwnRequest() throws Exception {
    LocalNode node=TestSupport.newNode("events-node");
    String spec=TestSupport.taskletSpec(EventTasklet.class.getName());
    ExecRequest mine=new ExecRequest(spec,"mine"), theirs=new ExecRequest(spec,"theirs");
    Recorder recorder=new Recorder(), others=new Recorder();
    node.addTaskletListener(mine,recorder);
    node.addTaskletListener(theirs,others);
    // Both requests run on the same node, yet each recorder should hear only its own runtime
    // event, which carries the tasklet's argument.
    node.submitRequest(mine);
    node.submitRequest(theirs);
    assertTrue(TestSupport.waitFor(recorder.heard,"completed"));
    assertTrue(TestSupport.waitFor(others.heard,"completed"));
    assertEquals("scheduled runtime:mine completed:0 ",recorder.heard.toString());
    // An instant tasklet: its client still hears it scheduled before it ends.
    String quick=TestSupport.taskletSpec(LocalNodeTest.Quick.class.getName());
    for (int i=0;i<20;i++) {
      ExecRequest request=new ExecRequest(quick,"");
      Recorder each=new Recorder();
      node.addTaskletListener(request,each);
      node.submitRequest(request);
      assertTrue(TestSupport.waitFor(each.heard,"completed"));
      assertEquals("scheduled completed:0 ",each.heard.toString());
    }
    // A completion handed to the node reaches its client as one.
    node.addTaskletListener(mine,recorder);
    // The listener is registered again first because, as the dispatcher test shows, a request's
    // listeners are no longer served after its completion; a COMPLETED event carrying a report
    // with code 4 should then arrive as completed:4.
    node.handleEvent(TaskletEvent.COMPLETED,new TaskletEvent(mine,new ExecReport(mine,4,0,0)));
    assertTrue(recorder.heard.toString().endsWith("completed:0 completed:4 "));
  }

  @Test
  public void overloadedNodeTellsTheDelay() throws Exception {
    LocalNode node=TestSupport.newNode("events-delay");
    // A max load of 0 makes the node delay the request instead of scheduling it.
    node.setMaxLoad(0);
    ExecRequest request=new ExecRequest(TestSupport.taskletSpec(EventTasklet.class.getName()),"late");
    Recorder recorder=new Recorder();
    node.addTaskletListener(request,recorder);
    node.submitRequest(request);
    // Right after submit, only one delayed event with numeric data has arrived.
    assertTrue(recorder.heard.toString().matches("delayed:[0-9]+ "));
    node.setMaxLoad(1);
    assertTrue(TestSupport.waitFor(recorder.heard,"completed"));
    // Once the max load is 1 the waiting request runs, and its whole run is heard after the delay.
    assertTrue(recorder.heard.toString().endsWith(" scheduled runtime:late completed:0 "));
  }
}
