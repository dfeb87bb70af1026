/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.raltedor.nokia;

public class MMSenderException extends Exception {
    
    public MMSenderException(String errormsg) {
        super(errormsg);
    }    
    
}
