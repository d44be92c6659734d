package net.evterel.grant.core;

/**
 * A tasklet that sends its arguments back as a runtime event.
 */
public class EventTasklet extends AbstractTasklet {
  public void run() {
    try {
      // Lets the node send "scheduled" first.
      Thread.sleep(300);
    } catch (InterruptedException e) {
      return;
    }
    context.sendEvent(context.getExecRequest().getArgs());
  }
}
