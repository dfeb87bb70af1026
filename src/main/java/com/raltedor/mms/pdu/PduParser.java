package com.raltedor.mms.pdu;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the header fields of an MMS PDU received by WAP push (OMA MMS encapsulation with WSP
 * value encodings). Field codes and message types are the encapsulation's assigned numbers with
 * the high bit cleared.
 */
public class PduParser {
	static final int MESSAGE_TYPE = 0x0C;
	static final int TRANSACTION_ID = 0x18;
	static final int MMS_VERSION = 0x0D;
	static final int MESSAGE_CLASS = 0x0A;
	static final int MESSAGE_SIZE = 0x0E;
	static final int EXPIRY = 0x08;
	static final int CONTENT_LOCATION = 0x03;
	static final int CONTENT_TYPE = 0x04;
	static final int MESSAGE_ID = 0x0B;
	static final int TO = 0x17;
	static final int FROM = 0x09;
	static final int DATE = 0x05;
	static final int STATUS = 0x15;
	static final int READ_STATUS = 0x1B;

	static final int M_NOTIFICATION_IND = 0x02;
	static final int M_DELIVERY_IND = 0x06;
	static final int M_READ_ORIG_IND = 0x08;

	/**
	 * The fields each message type must carry. parse returns null when any of them is missing.
	 */
	private static final Map<Integer, int[]> MANDATORY_FIELDS = new HashMap<Integer, int[]>();
	static {
		MANDATORY_FIELDS.put(M_NOTIFICATION_IND, new int[] { TRANSACTION_ID, MMS_VERSION,
				MESSAGE_CLASS, MESSAGE_SIZE, EXPIRY, CONTENT_LOCATION });
		MANDATORY_FIELDS.put(M_DELIVERY_IND, new int[] { MMS_VERSION, MESSAGE_ID, TO, DATE, STATUS });
		MANDATORY_FIELDS.put(M_READ_ORIG_IND, new int[] { MMS_VERSION, MESSAGE_ID, TO, FROM, DATE,
				READ_STATUS });
	}

	private final byte[] mData;
	private int mPos;

	public PduParser(byte[] pduData) {
		mData = pduData;
	}

	/**
	 * Returns the header fields by field code (a short integer as Integer, a text as String, any
	 * other value as its bytes), or null when the data is not a push PDU this parser knows.
	 */
	public Map<Integer, Object> parse() {
		if (mData == null || mData.length == 0) {
			return null;
		}
		Map<Integer, Object> headers = new HashMap<Integer, Object>();
		// The position is reset, so parse can run again on the same data.
		mPos = 0;
		try {
			while (mPos < mData.length) {
				// The & 0xFF prevents sign extension: the octet 0x8C reads as 140, not -116.
				int field = mData[mPos++] & 0xFF;
				// Every field of the encapsulation is a short integer code.
				if (field < 0x80) {
					return null;
				}
				// For example, 0x8C becomes 0x0C, which is MESSAGE_TYPE.
				field &= 0x7F;
				// The message type must be the first field.
				if (headers.isEmpty() && field != MESSAGE_TYPE) {
					return null;
				}
				// A content type starts the body; push PDUs have none.
				if (field == CONTENT_TYPE) {
					break;
				}
				// A field that repeats keeps its last value.
				headers.put(field, readValue());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// The data ends inside a value.
			return null;
		}

		Object messageType = headers.get(MESSAGE_TYPE);
		// A message type that was not encoded as a short integer is not a key here, so the PDU is
		// rejected.
		int[] mandatory = MANDATORY_FIELDS.get(messageType);
		if (mandatory == null) {
			return null;
		}
		for (int field : mandatory) {
			if (!headers.containsKey(field)) {
				return null;
			}
		}
		return headers;
	}

	/**
	 * Reads one WSP value: a short integer (first octet 128 to 255), a value with a length (first
	 * octet 0 to 30, or 31 followed by a uintvar length), or a null-terminated text.
	 */
	private Object readValue() {
		int first = mData[mPos] & 0xFF;
		if (first >= 0x80) {
			mPos++;
			return first & 0x7F;
		}
		if (first <= 31) {
			mPos++;
			// A length prefix of 31 is followed by a uintvar. For 0x1F 0x81 0x00 the value is 128
			// octets long.
			int length = (first == 31) ? readUintvar() : first;
			if (mPos + length > mData.length) {
				throw new ArrayIndexOutOfBoundsException(mPos + length);
			}
			byte[] value = new byte[length];
			System.arraycopy(mData, mPos, value, 0, length);
			mPos += length;
			return value;
		}
		// A quote octet (127) before a text that starts with a high octet is not part of it.
		if (first == 127) {
			mPos++;
		}
		int start = mPos;
		// Text runs to a NUL octet. Without one, the read runs past the end, and parse catches
		// that as truncated data.
		while (mData[mPos] != 0) {
			mPos++;
		}
		// The text is decoded with the platform default charset, and the NUL is skipped next.
		String text = new String(mData, start, mPos - start);
		mPos++;
		return text;
	}

	private int readUintvar() {
		int value = 0;
		int octet;
		do {
			octet = mData[mPos++] & 0xFF;
			// Seven bits come from each octet, and a set high bit means more follow. For example,
			// 0x81 0x00 gives (1 << 7) | 0 = 128.
			value = (value << 7) | (octet & 0x7F);
		} while ((octet & 0x80) != 0);
		return value;
	}
}
