/*
 * Runs tasklets on a local node, each in its own thread, and keeps count of how many are running.
 * schedule refuses new work once the cap is reached, loads the tasklet class from a cached jar,
 * registers the thread by task id and starts it. When a thread ends it calls report, which undoes
 * that bookkeeping and hands the execution report to the node. The counter and the table are
 * guarded by the manager's monitor, and the jar cache is shared by every manager.
 */
package net.evterel.grant.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.evterel.util.Logger;
import net.evterel.util.SLogger;

public class TaskletManager
{
    /**
     * Result codes of schedule: zero for success, positive when the cap is hit, negative for
     * errors.
     */
    public static final int SCHED_OK=0;
    public static final int SCHED_OVERFLOW=1;
    public static final int SCHED_ERR_CREATE=-1;
    public static final int SCHED_ERR_ACCESS=-2;
    
    protected TaskletManager()
    {
    }

    /*package*/ TaskletManager(LocalNode node)
    {
        this.node=node;
        runningTasklets=new Hashtable();
    }

    synchronized public int getRunningCount()
    {
        return runningCount;
    }

    public int schedule(ExecRequest er)
    {
        synchronized(this)
        { // Check overflow
            // A cap of zero or less turns the limit off; with the default of 500, a request
            // arriving while 500 tasklets run gets SCHED_OVERFLOW.
            if(maxRunningCount>0&&runningCount>=maxRunningCount)
            {
                return SCHED_OVERFLOW; // Queue overflow
            }
        }
        // Jar download and class loading happen outside the lock, so they don't hold up other
        // callers or finishing tasklets.
        Tasklet task=prepareTasklet(er);
        if(task==null)
        {
            return SCHED_ERR_ACCESS; // Failed to prepare tasklet
        }
        TaskletContext context=new TaskletContext(er,node);
        task.setContext(context);
        TaskletThread tt=new TaskletThread(this,er,task,context);
        synchronized(this)
        { // Queue tasklet before it runs, so that its report finds it
            runningTasklets.put(er.getTaskId(),tt);
            runningCount++;
        }
        tt.start();
        return SCHED_OK; // Success
    }

    public void stopAll()
    {
        // This only interrupts the threads; each entry leaves the table and the count through that
        // thread's own report.
        Enumeration i=runningTasklets.elements();
        while(i.hasMoreElements())
        {
            TaskletThread tt=(TaskletThread)i.nextElement();
            tt.interrupt();
        }
    }

    /**
     * Resolves the jar through the cache, then takes the main class from the text after the first
     * '#' or, failing that, from the manifest's Main-Class; e.g. "file:x.jar#a.B" loads a.B. Each
     * caught failure is logged and gives null, which schedule turns into SCHED_ERR_ACCESS.
     */
    protected static Tasklet prepareTasklet(ExecRequest request)
    {
        Tasklet plet=null;
        String taskURL=request.getTaskURL();
        Exception e=null;
        try
        {
            JarFile jarFile=jarCache.get(taskURL);
            if(jarFile==null)
            {
                throw new IOException("Can't get "+taskURL);
            }
            URL[] urls=new URL[1];
            urls[0]=new File(jarFile.getName()).toURL();
            ClassLoader cl;
            cl=new URLClassLoader(urls);
            String mainClassName=null;
            Manifest mf;
            // A '#' at index 0 is not taken as a fragment, so that case falls back to the
            // manifest.
            int pos=taskURL.indexOf('#');
            if(pos>0)
            {
                mainClassName=taskURL.substring(pos+1);
            } else
            {
                mf=jarFile.getManifest();
                mainClassName=mf==null?null:mf.getMainAttributes().getValue("Main-Class");
            }
            // The class loader reads the jar through its own file URL, so this handle is only
            // needed for the manifest.
            jarFile.close();
            if(mainClassName==null)
            {
                throw new ClassNotFoundException("No Main-Class for "+taskURL);
            }
            plet=(Tasklet)cl.loadClass(mainClassName).newInstance();
        } catch(java.lang.ClassNotFoundException ec)
        {
            e=ec;
        } catch(java.lang.InstantiationException ei)
        {
            e=ei;
        } catch(java.lang.IllegalAccessException ea)
        {
            e=ea;
        } catch(java.io.IOException ej)
        {
            e=ej;
        }
        if(e!=null)
        {
            logger.warn("Can't prepare Takslet "+taskURL+" ["+e+"].");
        }
        return plet;
    }

    private class TaskletThread extends Thread
    {
        TaskletThread(TaskletManager tm,ExecRequest er,Tasklet task,TaskletContext context)
        {
            super(er.getTaskURL()+":"+er.getTaskId());
            this.er=er;
            this.task=task;
            this.context=context;
            manager=tm;
        }

        @Override
        public void run()
        {
            // Any throwable from the tasklet gives cr -1, and the report is still sent, so the
            // running count goes down either way.
            int cr=0;
            long s=System.currentTimeMillis();
            try
            {
                task.run();
                cr=task.getCr();
            } catch(Throwable ex)
            {
                cr=-1;
            }
            context.close();
            // t is taken after the node's load() call, so the reported time includes it; in
            // TestNode that call sleeps.
            float load=manager.node.load();
            long t=System.currentTimeMillis()-s;
            ExecReport report=new ExecReport(er,cr,t,load);
            manager.report(report);
        }

        private ExecRequest er;
        private Tasklet task;
        private TaskletContext context;
        private TaskletManager manager;
    }

    /**
     * Runs on each tasklet thread when it ends. It clamps the count at zero with a warning and
     * calls the node only after the lock is released.
     */
    private void report(ExecReport er)
    {
        synchronized(this)
        {
            runningCount--;
            if(runningCount<0)
            {
                logger.warn("Warning taskCount on node "+node.getName()
                    +" is lesser than 0.");
                runningCount=0;
            }
            runningTasklets.remove(er.getRequest().getTaskId());
        }
        node.execReport(er);
    }

    private int runningCount=0;
    private int maxRunningCount=500; // Max number of running tasklet
    private Hashtable runningTasklets;
    private LocalNode node;

    /**
     * One cache shared by all managers, kept in the working directory.
     */
    static private TaskletJarCache jarCache=new TaskletJarCache(".");

    private static SLogger logger=Logger.getSLogger(
        TaskletManager.class.getName());
}
