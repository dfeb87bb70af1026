package com.raltedor.models;

/**
 * One SMS or MMS message of a conversation.
 */
public class Message {
	/**
	 * Every field, the date and read flag included, is held as a String; no setter validates or
	 * converts its value.
	 */
	private String mId;
	private String mAddress;
	private String mBody;
	private String mDate;
	private String mType;
	private String mIsRead;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getIsRead() {
		return mIsRead;
	}

	public void setIsRead(String isRead) {
		mIsRead = isRead;
	}
}
