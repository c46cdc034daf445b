// Stand-in for com.codeslap.sms.common.bean.Conversation (device SMS helper, not served by Maven
// Central): the messages exchanged with one address.
package com.codeslap.sms.common.bean;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

	private List<SmsMessage> messages = new ArrayList<SmsMessage>();

	public List<SmsMessage> getMessages() {
		return messages;
	}
}
