/*
 * Checked exception that carries only a message string.
 */
package com.dorrizo.core.base;

public class JtmCustomException extends Exception {

    public JtmCustomException(String errorMessage) {
        super(errorMessage);
    }    
    
}
