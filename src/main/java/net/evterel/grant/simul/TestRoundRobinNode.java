/*
 * Test node that sets a RoundRobin selector over the inherited candidate field when built.
 */
package net.evterel.grant.simul;

import net.evterel.ai.ga.RoundRobin;

class TestRoundRobinNode extends TestNode
{
    public TestRoundRobinNode(String path, int performanceIndice)
    {
        super(path, performanceIndice);
        setSelector(new RoundRobin(candidate));
    }

}
