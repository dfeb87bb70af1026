package com.raltedor.interfaces;

import java.util.HashMap;

/**
 * Gives access to the shared map of selected contacts (contact id to selected).
 */
public interface SelectedContactsInterface {
	HashMap<Integer, Boolean> getSelectedContacts();

	/**
	 * This replaces the shared map itself rather than changing its entries.
	 */
	void setSelectedContacts(HashMap<Integer, Boolean> selectedContacts);
}
