/*
 * Simulation driver that builds a two-level tree of test nodes and feeds it launch requests read
 * from input, tracing each submission and completion. It also serves as node factory, and
 * createNode picks the node class from -ntype. Each submission raises a load counter and each
 * completion report lowers it. Once input has ended and the counter is back at zero, the process
 * exits.
 */
package net.evterel.grant.simul;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import net.evterel.grant.core.ExecReport;
import net.evterel.grant.core.ExecRequest;
import net.evterel.grant.core.Node;
import net.evterel.grant.core.NodeClient;
import net.evterel.grant.core.NodeFactory;
import net.evterel.util.Trace;

public class TestA extends Test implements NodeFactory,NodeClient
{
    public void init()
    {
        Node.registerNodeFactory("TestA",this);
        nodes=new Hashtable();
        terminalNodes=new Vector();
        root=createNode("TestA:0:root");
        root.removeNode("TestA:0:root");
        for(int i=0;i<L1COUNT;i++)
        {
            // Paths have the form "TestA:index:name"; createNode reads the middle field as the
            // performance index, so the root and the first-level nodes get 0.
            String nodeName="TestA:0:node-"+i;
            Node l1node=root.addNode(nodeName);
            l1node.removeNode(nodeName);
            // Odd i gives HIGH at odd j and MEDIUM at even j, while even i gives MEDIUM at odd j
            // and LOW at even j; so node-1.1 gets 200 and node-0.0 gets 0.
            for(int j=0;j<L2COUNT;j++)
            {
                int delay=0;
                if(i%2>0)
                {
                    if(j%2>0)
                    {
                        delay=DELAY_HIGH;
                    } else
                    {
                        delay=DELAY_MEDIUM;
                    }
                } else
                { // i%2 pair
                    if(j%2>0)
                    {
                        delay=DELAY_MEDIUM;
                    } else
                    {
                        delay=DELAY_LOW;
                    }
                }
                String id="TestA:"+delay+":node-"+i+"."+j;
                Node l2node=l1node.addNode(id);
                // Only these 5×6=30 leaves are candidates for getBestNode.
                terminalNodes.add(l2node);
            }
        }
    }

    public void traceNodes()
    {
    }

    /**
     * -ntype and -lcost each parse the next value as an int; other arguments are only traced.
     * createNode reads both fields, so they must be set before init, and main calls setArgs first.
     */
    public void setArgs(Collection args)
    {
        Iterator it=args.iterator();
        String unhandled="";
        while(it.hasNext())
        {
            String s=(String)it.next();
            if("-ntype".equals(s))
            {
                nodeType=Integer.parseInt((String)it.next());
                Trace.time("[TestA] setting node type to "+nodeType);
            } else if("-lcost".equals(s))
            {
                nodeLoadCost=Integer.parseInt((String)it.next());
                Trace.time("[TestA] setting node load cost to "+nodeLoadCost);
            } else
            {
                unhandled+=s+" ";
            }
        }
        if(!"".equals(unhandled))
        {
            Trace.time("[TestA] unhandled params at this level : "+unhandled);
        }
    }

    /**
     * e.g. "TestA:100:node-1.2" gives index 100. nodeType 1 makes a TestRoundRobinNode and 2 a
     * TestRandomNode; any other value, 3 included, makes a plain TestNode.
     */
    public Node createNode(String path)
    {
        TestNode node=null;
        StringTokenizer st=new StringTokenizer(path,":");
        st.nextToken();
        int performanceIndice=Integer.parseInt(st.nextToken());
        switch(nodeType)
        {
            case 1:
                node=new TestRoundRobinNode(path,performanceIndice);
                break;
            case 2:
                node=new TestRandomNode(path,performanceIndice);
                break;
            default:
                node=new TestNode(path,performanceIndice);
        }
        node.setClient(this);
        node.setLoadCost(nodeLoadCost);
        nodes.put(path,node);
        return node;
    }

    public void run()
    {
        try
        {
            String cmd=null;
            int target=0;
            while((cmd=input.readLine())!=null)
            {
                StringTokenizer st=new StringTokenizer(cmd);
                String test=st.hasMoreTokens()?st.nextToken():"";
                // "launch N MS" submits a TestTasklet with argument N, then sleeps MS ms; "setperf
                // PATH K" sets a known node's index; blank and other lines are skipped.
                if("launch".equals(test))
                {
                    target=Integer.parseInt(st.nextToken());
                    String mainClass="net.evterel.grant.simul.TestTasklet";
                    // The jar URL comes from the grant.simul.jar system property, with a built-in
                    // fallback.
                    String jarURL=System.getProperty("grant.simul.jar","file:///e:/jdev/jars/net.evterel.grant.0.2.2d.jar");
                    ExecRequest er=new ExecRequest(jarURL+"#"+mainClass,""+target); // Duree en s par defaut
                    // Type 3 skips the tree and submits straight to the least-loaded leaf; every
                    // other type submits at the root.
                    if(nodeType==3)
                    {
                        routeReport(getBestNode().submitRequest(er));
                    } else
                    {
                        routeReport(root.submitRequest(er));
                    }
                    Thread.sleep(Integer.parseInt(st.nextToken()));
                } else if("setperf".equals(test))
                {
                    traceNodes();
                    String nodePath=st.nextToken();
                    int performanceIndice=Integer.parseInt(st.nextToken());
                    TestNode tn=(TestNode)nodes.get(nodePath);
                    if(tn!=null)
                    {
                        tn.setPerf(performanceIndice);
                        trace("setPerf ["+nodePath+"]: "+performanceIndice);
                    }
                }
            }
            // Set only when input ends without an exception.
            ended=true;
        } catch(IOException e)
        {
            e.printStackTrace();
        } catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void routeReport(ExecRequest er)
    {
        trace(er.getTaskId()+" ["+er.getTaskURL()+" "+er.getArgs()+"] scheduled : "+er.getRouterPath());
        load++;
        trace("load: "+load);
    }

    public void execReport(ExecReport er)
    {
        trace(er.getRequest().getTaskId()+" ["+er.getRequest().getTaskURL()+" "
            +er.getRequest().getArgs()+"] completed by "+er.getRequest().getRouterPath()
            +" : "+er.getCr()+" ["+er.getTime()+"]");
        load--;
        trace("load: "+load);
        // The exit check runs only here, on a completion report, and needs input to have ended.
        if(load==0&&ended)
            System.exit(0);
    }

    /**
     * Linear scan for the leaf with the smallest getLoadValue; the strict comparison keeps the
     * earlier leaf on ties. For example, an index-0 leaf with 2 tasks at cost 10 scores 20 and
     * beats an idle index-100 leaf at 100000. With no leaves the result is null.
     */
    private Node getBestNode()
    {
        float bestPerf=0f;
        TestNode bestChoice=null;
        Iterator i=terminalNodes.iterator();
        if(i.hasNext())
        {
            do
            {
                TestNode candidate=(TestNode)i.next();
                if(bestChoice==null||bestPerf>candidate.getLoadValue())
                {
                    bestChoice=candidate;
                    bestPerf=candidate.getLoadValue();
                }
            } while(i.hasNext());
        }
        return bestChoice;
    }

    protected void trace(String msg)
    {
        Trace.time("[TestA] "+msg);
    }
    public static final int L1COUNT=5;
    public static final int L2COUNT=6;
    public static final int DELAY_HIGH=200;
    public static final int DELAY_MEDIUM=100;
    public static final int DELAY_LOW=0;
    private Hashtable nodes;
    private Vector terminalNodes;
    private Node root;
    private int load=0;
    private volatile boolean ended=false;
    private int nodeType=0;
    private int nodeLoadCost=0;
}
