package com.networkbench.agent.impl.e;

/**
 * Hands out the agent's one log.
 */
public class d {

    private static final c LOG = new c();

    public static c a() {
        return LOG;
    }
}
