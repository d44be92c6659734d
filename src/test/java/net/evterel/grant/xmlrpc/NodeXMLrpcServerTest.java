/*
 * Drives NodeXMLrpcServer.main as a user would, with the start, status, add, remove and submit
 * commands, and checks what main prints and how the node's web server answers. A node started once
 * in startNode serves most tests; the overload test starts its own node with a max load of 1. Task
 * ids are read from the grant log that TestSupport collects, and completion is awaited by polling
 * that log for the report line. The open-file check reads /proc/self/fd, so it needs a system that
 * provides that folder.
 */
package net.evterel.grant.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.evterel.grant.core.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node program as its user runs it: the commands go through main.
 */
public class NodeXMLrpcServerTest {

  /**
   * The shared node's name, set once by startNode.
   */
  static String name;

  /**
   * Port 0 lets the system pick a free port, and the socket is closed so the node can bind there;
   * another process could take the port in between.
   */
  static int freePort() throws Exception {
    ServerSocket s=new ServerSocket(0);
    int port=s.getLocalPort();
    s.close();
    return port;
  }

  /** Starts a node of this VM through main, named on loopback. */
  static String start(String... switches) throws Exception {
    int port=freePort();
    String node="xmlrpc+http://localhost:"+port;
    // Five fixed arguments, the command and then -port and -node with their values, followed by
    // the given switches.
    String[] args=new String[switches.length+5];
    args[0]="start";
    args[1]="-port";
    args[2]=""+port;
    args[3]="-node";
    args[4]=node;
    System.arraycopy(switches,0,args,5,switches.length);
    // Cleared before each start so the new node restores no sets saved by earlier runs.
    TestSupport.clearSets();
    NodeXMLrpcServer.main(args);
    return node;
  }

  /** What main prints, on either stream. */
  static String run(String... args) {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    PrintStream oldOut=System.out, oldErr=System.err;
    // Both streams go to one buffer with autoflush, and finally restores them even if main throws.
    System.setOut(new PrintStream(out,true));
    System.setErr(new PrintStream(out,true));
    try {
      NodeXMLrpcServer.main(args);
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    return out.toString();
  }

  static HttpURLConnection get(String node, String path) throws Exception {
    // Cutting the "xmlrpc+" prefix leaves the plain http URL of the node's web server.
    return (HttpURLConnection)new URL(node.substring("xmlrpc+".length())+path).openConnection();
  }

  static String body(String node, String path) throws Exception {
    // The "\A" delimiter makes next return the whole body as one token.
    return new java.util.Scanner(get(node,path).getInputStream()).useDelimiter("\\A").next();
  }

  /** Whether this process still holds the file open, after a moment for its last use to end. */
  static boolean open(String file) throws Exception {
    Thread.sleep(500);
    // Each entry links to a file the process has open; an entry can vanish between the listing and
    // the read, which the catch ignores.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      try {
        if (Files.readSymbolicLink(fd.toPath()).toString().endsWith(File.separator+file)) {
          return true;
        }
      } catch (IOException e) {
        // closed meanwhile
      }
    }
    return false;
  }

  /** Submits through main, without -targ where args is null, and gives the task id that the node's log names. */
  static String submit(String node, String className, String args) throws Exception {
    StringBuffer log=TestSupport.log();
    // Only the log written after this point is searched, so an earlier submit of the same spec is
    // not matched.
    int from=log.length();
    String spec=TestSupport.taskletSpec(className);
    // A successful submit prints nothing on either stream.
    assertEquals("",args==null ? run("submit","-node",node,"-tasklet",spec)
      : run("submit","-node",node,"-tasklet",spec,"-targ",args));
    // The node logs the request with its task id and spec, whether it was scheduled or delayed.
    Matcher m=Pattern.compile("Request \\[(\\S+) "+Pattern.quote(spec)+"\\] (scheduled|delayed)")
      .matcher(log.substring(from));
    assertTrue(log.substring(from),m.find());
    return m.group(1);
  }

  @BeforeClass
  public static void startNode() throws Exception {
    name=start();
  }

  @Test
  public void helpAndMistakes() {
    // With no arguments, main prints the command help.
    assertTrue(run().contains("Known commands"));
    // An unknown switch is refused together with its value, and the help follows.
    String unsupported=run("start","-foo","1");
    assertTrue(unsupported.contains("Unsupported option : -foo 1"));
    assertTrue(unsupported.contains("Known commands"));
    // submit without -tasklet is expected to print the help.
    assertTrue(run("submit","-node",name).contains("Known commands"));
    assertTrue(run("bogus").contains("Unknown command :bogus"));
  }

  @Test
  public void statusAddAndRemove() throws Exception {
    assertTrue(run("status","-node",name).contains("status=\"running\""));
    String other="xmlrpc+http://localhost:"+freePort();
    run("add","-node",name,"-rnode",other);
    // Only the part after <activeNodes> is searched, so the name appearing elsewhere in the status
    // does not count.
    assertTrue(run("status","-node",name).split("<activeNodes>")[1].contains(other));
    run("remove","-node",name,"-rnode",other);
    assertFalse(run("status","-node",name).split("<activeNodes>")[1].contains(other));
    assertEquals(200,get(name,"/").getResponseCode());
    assertTrue(body(name,"/").contains("name=\""+name+"\" status=\"running\""));
    // An unknown path and an unknown task id are both expected to give 404.
    assertEquals(404,get(name,"/nothing").getResponseCode());
    assertEquals(404,get(name,"/out?tpid=nothing").getResponseCode());
  }

  @Test
  public void mandelbrotWritesItsPictureAndSplitsSteps() throws Exception {
    String mandelbrot="net.evterel.grant.tasklets.fractal.Mandelbrot";
    // Without -targ it draws its default region, the same square.
    for (String args : new String[] {"-1 1 -1 1 0.01 64",null}) {
      String id=submit(name,mandelbrot,args);
      assertTrue(TestSupport.waitFor(TestSupport.log(),"Report ["+id));
      BufferedImage picture=ImageIO.read(get(name,"/out?tpid="+id).getInputStream());
      // The region -1 to 1 at step 0.01 gives 2 / 0.01 + 1 = 201 pixels on each side.
      assertEquals(201,picture.getWidth());
      assertEquals(201,picture.getHeight());
      // Neither the tasklet's output nor the answer keeps the file open.
      assertFalse(open("out-"+id+".grant"));
    }
    // A step of 100 makes a single tile of the square.
    String id=submit(name,mandelbrot,"step 100");
    assertTrue(TestSupport.waitFor(TestSupport.log(),"Report ["+id));
    String tiles=body(name,"/out?tpid="+id);
    // With one tile, the answer holds a single submited line for the same tasklet class.
    assertTrue(tiles,tiles.matches("submited \\S+#"+mandelbrot+" -2.0 98.0 -2.0 98.0 0.1 65536\\s*"));
  }

  @Test
  public void overloadedNodeDelaysThenRunsBoth() throws Exception {
    // A max load of 1 lets one TestTasklet run while the second waits.
    String node=start("-maxload","1");
    submit(node,"net.evterel.grant.simul.TestTasklet","1");
    String second=submit(node,"net.evterel.grant.simul.TestTasklet","1");
    assertTrue(Pattern.compile("Request \\["+Pattern.quote(second)+" \\S+\\] delayed")
      .matcher(TestSupport.log()).find());
    // While the first runs, the status shows one task running and one waiting.
    assertTrue(run("status","-node",node).contains("runningTasks=\"1\" waitingTasks=\"1\""));
    assertTrue(TestSupport.waitFor(TestSupport.log(),"Report ["+second));
    // After the second report, the node has run both.
    assertTrue(run("status","-node",node).contains("runnedTasks=\"2\""));
  }
}
