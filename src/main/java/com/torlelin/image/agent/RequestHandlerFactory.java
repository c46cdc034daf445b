/*
 * Names the XML-RPC factory-of-factories contract that ControllerManager implements; it adds no
 * methods.
 */
package com.torlelin.image.agent;

import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

public interface RequestHandlerFactory extends RequestProcessorFactoryFactory {

}
