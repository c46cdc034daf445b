package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.JiraRestClient;

import org.apache.log4j.Logger;

/**
 * An issue tracker that reports are filed to, and the client that talks to it.
 */
class ReportTool
{
	static final Logger log = Logger.getLogger( ReportTool.class );

	final JiraRestClient restClient;
	private final String toolName;

	ReportTool( String toolName, JiraRestClient restClient )
	{
		this.toolName = toolName;
		this.restClient = restClient;
	}

	String getToolName()
	{
		return toolName;
	}
}
