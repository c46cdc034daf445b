/*
 * Worker factory for an agent's XML-RPC server that creates an AgentWorker for each worker and
 * fixes, once at construction, the version that Java clients are compared against.
 */
package com.torlelin.image.agent;

import com.torlelin.licenseutil.LicenseManager3;

import org.apache.xmlrpc.common.XmlRpcWorker;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

final class AgentWorkerFactory extends XmlRpcServerWorkerFactory
{
    final Double expectedVersion;
    
    public AgentWorkerFactory(final XmlRpcServer xmlRpcServer) {
        super(xmlRpcServer);
        final LicenseManager3 instance2;
        final String fullVersion;
        // Drops the last dot-separated part, so "11.2.345" becomes 11.2; a version with no dot
        // makes substring throw.
        final String substring = (fullVersion = (instance2 = LicenseManager3.getInstance()).getVersion()).substring(0, fullVersion.lastIndexOf("."));
        this.expectedVersion = Double.valueOf(substring);
    }
    
    protected final XmlRpcWorker newWorker() {
        // Passed twice: once as the AgentWorkerFactory that holds the version, and once as the
        // base factory the worker needs.
        return new AgentWorker(this, this);
    }
}
