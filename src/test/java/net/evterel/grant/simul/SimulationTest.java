/*
 * Runs the simulation program net.evterel.grant.simul.Test in a separate JVM with its own home and
 * a file of commands, then checks its output. The first two launches are expected on one node.
 * After setperf, the third is expected to be scheduled and completed on another node. The program
 * must then exit with code 0.
 */
package net.evterel.grant.simul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.evterel.grant.core.TestSupport;

import org.junit.Test;

public class SimulationTest {

  @Test
  public void bestNodeSimulationRoutesCompletesAndExits() throws Exception {
    File home=new File("simul-home");
    home.mkdirs();
    File in=new File(home,"in.txt");
    FileOutputStream fos=new FileOutputStream(in);
    // Two launches, then a setperf of 1 on the node that took them, then a third launch.
    fos.write("launch 1 100\nlaunch 1 100\nsetperf TestA:0:node-0.0 1\nlaunch 1 100\n".getBytes());
    fos.close();
    String spec=TestSupport.taskletSpec("");
    // grant.simul.jar is the empty jar's URL with its "#class" part cut off.
    Process simulation=TestSupport.java(home,"-Dgrant.simul.jar="+spec.substring(0,spec.indexOf('#')),
      "net.evterel.grant.simul.Test","-tc","net.evterel.grant.simul.TestA","-ntype","3","-in",in.getPath());
    // waitFor returns false if the process has not ended within sixty seconds.
    assertTrue(simulation.waitFor(60,TimeUnit.SECONDS));
    String out=new String(Files.readAllBytes(new File(home,"out.txt").toPath()));
    assertEquals(out,0,simulation.exitValue());
    // (?s) lets .* span lines, so the pattern checks only the order of these lines among the rest
    // of the output.
    assertTrue(out,out.matches("(?s).*-0 \\[\\S+ 1\\] scheduled : \\|TestA:0:node-0\\.0\n.*"
      +"-1 \\[\\S+ 1\\] scheduled : \\|TestA:0:node-0\\.0\n.*"
      +"setPerf \\[TestA:0:node-0\\.0\\]: 1\n.*"
      +"-2 \\[\\S+ 1\\] scheduled : \\|TestA:0:node-0\\.2\n.*"
      +"-2 \\[\\S+ 1\\] completed by \\|TestA:0:node-0\\.2 : 0 \\[\\d+\\]\n.*load: 0\n"));
    // Splitting gives one more piece than there are matches, so this counts three completions.
    assertEquals(3,out.split("completed by").length-1);
  }
}
