/*
 * A serializable pair of public type and xpath strings, both initially null.
 */
package com.torlelin.image.agent.controller;

import java.io.Serializable;

public class XPathListener implements Serializable {

	public String type = null;
	public String xpath = null;

}
