package com.raltedor.mms.pdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PduParserTest {

	/** Builds a PDU from octets (Integer) and null-terminated texts (String). */
	static byte[] pdu(Object... parts) {
		// Integers are written as their low 8 bits; Strings in the platform charset, followed by a
		// 0 octet.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				byte[] text = ((String) part).getBytes();
				out.write(text, 0, text.length);
				out.write(0);
			} else {
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 24 counts the octet 0x80 plus the 22 characters and their terminator.
	 */
	private static final Object[] FROM = { 0x89, 24, 0x80, "+15551234567/TYPE=PLMN" };

	/** An m-notification-ind as a phone receives it by WAP push. */
	public static byte[] notificationInd() {
		// Each later test cuts or alters a copy of this PDU.
		return pdu(0x8C, 0x82, 0x98, "T123", 0x8D, 0x92, FROM[0], FROM[1], FROM[2], FROM[3],
				0x8A, 0x80, 0x8E, 0x02, 0x0B, 0xB8, 0x88, 0x04, 0x81, 0x02, 0x1C, 0x20,
				0x83, "http://mms.example/abc");
	}

	@Test
	public void acceptsThePushPdus() {
		assertEquals(0x02, new PduParser(notificationInd()).parse().get(0x0C));
		assertEquals("http://mms.example/abc", new PduParser(notificationInd()).parse().get(0x03));

		byte[] deliveryInd = pdu(0x8C, 0x86, 0x8D, 0x92, 0x8B, "id@example", 0x97, "+15551234567/TYPE=PLMN",
				0x85, 0x04, 0x5F, 0x00, 0x00, 0x00, 0x95, 0x81);
		assertNotNull(new PduParser(deliveryInd).parse());

		byte[] readOrigInd = pdu(0x8C, 0x88, 0x8D, 0x92, 0x8B, "id@example", 0x97, "+15551234567/TYPE=PLMN",
				FROM[0], FROM[1], FROM[2], FROM[3], 0x85, 0x04, 0x5F, 0x00, 0x00, 0x00, 0x9B, 0x80);
		assertNotNull(new PduParser(readOrigInd).parse());
	}

	@Test
	public void rejectsInvalidPushData() {
		assertNull(new PduParser(null).parse());
		assertNull(new PduParser(new byte[0]).parse());

		// A cut at 41 octets keeps the 0x02 length octet but only one of the two octets it
		// announces.
		byte[] notification = notificationInd();
		// The first field must be the message type.
		assertNull(new PduParser(Arrays.copyOfRange(notification, 2, notification.length)).parse());
		// An m-send-req is not pushed to a phone.
		byte[] sendReq = notification.clone();
		// Octet 1 holds the value of the message type field, whose code stays first.
		sendReq[1] = (byte) 0x80;
		assertNull(new PduParser(sendReq).parse());
		// The content location is mandatory in a notification.
		int location = notification.length - "http://mms.example/abc".length() - 2;
		// The 2 is the field's code octet and the text's terminator, so the cut drops the whole
		// last field.
		assertNull(new PduParser(Arrays.copyOf(notification, location)).parse());
		// The data ends inside the message size.
		assertNull(new PduParser(Arrays.copyOf(notification, 41)).parse());
		// A field that is not a field code.
		assertNull(new PduParser(pdu(0x8C, 0x82, 0x18, "T123")).parse());
	}
}
