package com.networkbench.agent.impl.logging;

/**
 * The agent's log type. AgentSettings only keeps one; no log call is made on it.
 */
public class AgentLog {
}
