/*
 * Callable that runs one request through AgentWorker.executeRequest with its session id, so the
 * worker can run it on a pool thread and wait on it with a timeout.
 */
package com.torlelin.image.agent;

import java.util.concurrent.Callable;

import org.apache.xmlrpc.XmlRpcRequest;

final class ExecuteTask implements Callable
{
    private XmlRpcRequest request;
    private String sessionId;
    private AgentWorker worker;
    
    ExecuteTask(final AgentWorker worker, final XmlRpcRequest request, final String sessionId) {
        super();
        this.worker = worker;
        this.request = request;
        this.sessionId = sessionId;
    }
    
    @Override
    public final Object call() {
        return this.worker.executeRequest(this.request, this.sessionId);
    }
}
