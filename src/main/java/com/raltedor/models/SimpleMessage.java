/*
 * Immutable holder for one thread row: message count, snippet, date, attachment flag, recipients
 * and read flag, set once by the constructor and read through getters.
 */
package com.raltedor.models;

/**
 * One conversation thread as the thread list shows it.
 */
public class SimpleMessage {
	private int mMessageCount;
	private String mSnippet;
	private String mDate;
	private int mHasAttachment;
	private String[] mRecipients;
	private String mIsRead;

	public SimpleMessage(int messageCount, String snippet, String date, int hasAttachment,
			String[] recipients, String isRead) {
		mMessageCount = messageCount;
		mSnippet = snippet;
		mDate = date;
		mHasAttachment = hasAttachment;
		mRecipients = recipients;
		mIsRead = isRead;
	}

	public int getMessageCount() {
		return mMessageCount;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getDate() {
		return mDate;
	}

	public int getHasAttachment() {
		return mHasAttachment;
	}

	/**
	 * Returns the array given to the constructor, not a copy, so changing its elements changes
	 * this object.
	 */
	public String[] getRecipients() {
		return mRecipients;
	}

	public String getIsRead() {
		return mIsRead;
	}
}
