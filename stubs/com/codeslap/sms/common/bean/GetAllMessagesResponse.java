// Stand-in for com.codeslap.sms.common.bean.GetAllMessagesResponse (device SMS helper, not served
// by Maven Central): every conversation on the device.
package com.codeslap.sms.common.bean;

import java.util.ArrayList;
import java.util.List;

public class GetAllMessagesResponse {

	private List<Conversation> conversations = new ArrayList<Conversation>();

	public List<Conversation> getConversations() {
		return conversations;
	}
}
