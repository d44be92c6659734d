/*
 * Test node whose feedback is zero for requests and for reports, adding a report overload next to
 * the inherited request one.
 */
package net.evterel.grant.simul;

import net.evterel.grant.core.ExecReport;
import net.evterel.grant.core.ExecRequest;

class TestRandomNode extends TestNode
{
    public TestRandomNode(String path,int performanceIndice)
    {
        super(path,performanceIndice);
    }

    protected float getFeedback(ExecReport er)
    {
        return 0f;
    }

    protected float getFeedback(ExecRequest er)
    {
        return 0f;
    }
}
