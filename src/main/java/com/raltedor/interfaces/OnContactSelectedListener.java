package com.raltedor.interfaces;

/**
 * Notified when a contact is checked or unchecked in a list.
 */
public interface OnContactSelectedListener {
	/**
	 * selected is true when the contact was checked and false when it was unchecked.
	 */
	void onContactSelected(int contactId, boolean selected);
}
