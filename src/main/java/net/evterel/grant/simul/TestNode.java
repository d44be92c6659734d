/*
 * Local node for the simulation whose load is a set number rather than a measurement. load()
 * sleeps for the current load value and returns the performance index, and completion reports go
 * straight to the client set by the driver. The load check always passes and request feedback is
 * always zero.
 */
package net.evterel.grant.simul;

import java.io.File;
import java.util.Hashtable;

import net.evterel.grant.core.ExecReport;
import net.evterel.grant.core.ExecRequest;
import net.evterel.grant.core.LocalNode;
import net.evterel.grant.core.NodeClient;

class TestNode extends LocalNode
{
    public TestNode(String path,int performanceIndice)
    {
        super(path);
        this.performanceIndice=performanceIndice;
        loadCost=0;
    }

    public void setPerf(int performanceIndice)
    {
        this.performanceIndice=performanceIndice;
    }

    public void setLoadCost(int loadCost)
    {
        this.loadCost=loadCost;
    }

    public float load()
    {
        try
        {
            Thread.sleep((long)(getLoadValue()));
        } catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        return performanceIndice;
    }

    protected boolean checkLoad()
    {
        return true;
    }

    protected float getFeedback(ExecRequest er)
    {
        return 0f;
    }

    protected void loadNodes(Hashtable table,File logLoc)
    {
    }

    public int execReportToClient(ExecReport er)
    {
        client.execReport(er);
        return 0;
    }

    public void setClient(NodeClient client)
    {
        this.client=client;
    }

    public float getLoadValue()
    {
        // The index in units of 1000 plus running tasks times the load cost; e.g. index 100, 3
        // tasks and cost 50 give 100150, so load() sleeps about 100 s.
        return performanceIndice*TestTasklet.SEC_UNIT+getTaskCount()*loadCost;
    }
    private int performanceIndice;
    private int loadCost;
    NodeClient client;
}
