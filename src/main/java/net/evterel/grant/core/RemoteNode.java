package net.evterel.grant.core;

/**
 * This abstract class represent any remote grid node descriptor.
 */
public abstract class RemoteNode extends Node {

    protected RemoteNode( String name ) {
        // Only records the name; subclasses implement the Node operations.
        super(name);
    }

}
