/*
 * Command-line launcher for simulation tests. main picks a Test subclass by name, hands it the
 * remaining arguments and attaches an input reader, then calls init and run on the same thread.
 * The base class does nothing by itself; subclasses override setArgs, init and run and read
 * commands from input.
 */
package net.evterel.grant.simul;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Vector;

/**
 Classe générique permettant de patcher des classes de test.
 Présentement : - simulation
 */
public class Test implements Runnable
{

    public Test()
    {
    }

    public void init()
    {
    }

    public void setArgs(Collection args)
    {
    }

    static public void main(String[] args)
    {
        String testClass="null";
        Vector lArgs=new Vector();
        String in="-";
        // -in FILE and -tc CLASS each consume the next argument, and everything else goes to
        // setArgs in order; without -tc the name "null" is looked up, which fails and returns.
        for(int i=0;i<args.length;i++)
        {
            String arg=args[i];
            if("-in".equals(arg))
            {
                in=args[i+1];
                i++;
            } else if("-tc".equals(arg))
            {
                testClass=args[i+1];
                i++;
            } else
            {
                lArgs.add(args[i]);
            }
        }
        Test t=null;
        try
        {
            // The named class needs a public no-argument constructor and must extend Test.
            t=(Test)Class.forName(testClass).newInstance();
        } catch(ClassNotFoundException e)
        {
            e.printStackTrace();
            return;
        } catch(InstantiationException e)
        {
            e.printStackTrace();
            return;
        } catch(IllegalAccessException e)
        {
            e.printStackTrace();
            return;
        }
        t.setArgs(lArgs);
        // "-", or no -in at all, reads standard input; a file that can't be opened also falls back
        // to it after printing the error.
        if(!in.equals("-"))
        {
            try
            {
                t.input=new BufferedReader(new FileReader(in));
            } catch(FileNotFoundException e)
            {
                e.printStackTrace();
                t.input=new BufferedReader(new InputStreamReader(System.in));
            }
        } else
        {
            t.input=new BufferedReader(new InputStreamReader(System.in));
        }
        t.init();
        t.run();
    }

    public void run()
    {
    }

    protected BufferedReader input;
}
