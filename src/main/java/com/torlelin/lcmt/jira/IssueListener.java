package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.domain.Issue;

/**
 * Told what happens while a report is filed as an issue.
 */
interface IssueListener
{
	void onIssueCreated( Issue issue );

	void onMessage( String msg );

	void onOperationFinished( boolean finishedSuccessfully, String status );
}
