/*
 * Lazily creates one shared MailSender under the class lock; init stores the Context it is given.
 */
package com.prisatro.mail;

import android.content.Context;

public class MailSender {
	private static MailSender s_instance = null;
	private Context m_context = null;

	synchronized public static MailSender getInstance() {
		if (s_instance == null) {
			s_instance = new MailSender();
		}
		return s_instance;
	}

	public void init(Context context) {
		m_context = context;
	}
}
