package com.raltedor.receivers;

/**
 * Broadcast receiver that is responsible for receiving incoming SMS. The message is passed on to
 * {@link com.raltedor.services.MessagingService}.
 */
public class SmsReceiver extends MessagingReceiver {
}
