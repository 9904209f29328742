package com.fenvotor.saltim.db.exceptions;

/**
 * Thrown when an operation names a contact jid that no stored contact has.
 */
public class ContactDoesNotExistException extends RuntimeException {

    public ContactDoesNotExistException(String jid) {
        super("No contact for jid " + jid);
    }
}
