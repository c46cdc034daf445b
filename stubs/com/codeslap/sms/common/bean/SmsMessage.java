// Stand-in for com.codeslap.sms.common.bean.SmsMessage (device SMS helper, not served by Maven
// Central): one text message, as the SMS app on the device reports it. Type 1 is a received
// message, any other a sent one.
package com.codeslap.sms.common.bean;

public class SmsMessage {

	private String address;
	private String body;
	private int type;

	public String getAddress() {
		return address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getType() {
		return type;
	}
}
