/*
 * Tasklet that only sleeps. The first request argument is taken as seconds and scaled to ms, so
 * "5" sleeps 5000 ms; with no argument it sleeps DEF_DELAY, 10 s. An interrupt ends the sleep
 * early.
 */
package net.evterel.grant.simul;

import java.util.StringTokenizer;

import net.evterel.grant.core.AbstractTasklet;

public class TestTasklet extends AbstractTasklet {

    public TestTasklet() {
    }

    @Override
    public void run() {
        int delay_ms=DEF_DELAY;
        StringTokenizer st=new StringTokenizer(context.getExecRequest().getArgs());
        if(st.hasMoreTokens())
        {
            delay_ms=SEC_UNIT*Integer.parseInt(st.nextToken());
        }
        try {
            Thread.sleep(delay_ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static final int DEF_DELAY=10000; // délai en ms par defaut
    public static final int SEC_UNIT=1000;
}
