package com.networkbench.agent.impl.logging;

/**
 * Hands out the agent's one log.
 */
public class AgentLogManager {

    /**
     * Every call returns this same instance.
     */
    private static final AgentLog LOG = new AgentLog();

    public static AgentLog getAgentLog() {
        return LOG;
    }
}
