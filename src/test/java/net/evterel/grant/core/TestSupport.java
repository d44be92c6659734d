package net.evterel.grant.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Helpers of the grant tests, which run with user.home and the working folder in target/work.
 */
public class TestSupport {

  private static StringBuffer log;

  /**
   * A tasklet spec on an empty jar: the class loads from the test class path.
   */
  public static String taskletSpec(String className) throws IOException {
    File jar=new File("empty.jar").getAbsoluteFile();
    if (!jar.exists()) {
      new JarOutputStream(new FileOutputStream(jar)).close();
    }
    return jar.toURI()+"#"+className;
  }

  /**
   * Forgets the node sets that earlier runs saved: a new node of this VM restores none.
   */
  public static void clearSets() {
    new File(Node.getRCDir()+"knownNodes").delete();
    new File(Node.getRCDir()+"activeNodes").delete();
  }

  /**
   * A new local node with no active node but itself.
   */
  public static LocalNode newNode(String name) {
    clearSets();
    return new LocalNode(name);
  }

  /**
   * Everything the grant loggers say from now on.
   */
  public static synchronized StringBuffer log() {
    if (log==null) {
      log=new StringBuffer();
      Logger.getLogger("net.evterel.grant").addHandler(new Handler() {
        public void publish(LogRecord r) {
          log.append(r.getMessage()).append('\n');
        }
        public void flush() {}
        public void close() {}
      });
    }
    return log;
  }

  /**
   * Waits until the text holds the part, for ten seconds at most.
   */
  public static boolean waitFor(Object text, String part) throws InterruptedException {
    for (int i=0;i<100&&!text.toString().contains(part);i++) {
      Thread.sleep(100);
    }
    return text.toString().contains(part);
  }

  /**
   * The node's status, read anew each time it is printed, for waitFor.
   */
  public static Object status(final Node node) {
    return new Object() {
      public String toString() { return node.status(); }
    };
  }

  /**
   * Starts a JVM on the test class path with its own home, its output going to home/out.txt.
   */
  public static Process java(File home, String... args) throws IOException {
    String[] cmd=new String[args.length+4];
    cmd[0]=System.getProperty("java.home")+"/bin/java";
    cmd[1]="-Duser.home="+home.getAbsolutePath();
    cmd[2]="-cp";
    cmd[3]=System.getProperty("java.class.path");
    System.arraycopy(args,0,cmd,4,args.length);
    home.mkdirs();
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home,"out.txt")).start();
  }
}
