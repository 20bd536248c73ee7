package com.garreno.JCommUSB_3_0;

/**
 * Exception based on the generic Exception. Generally thrown by all methods
 * that interface on the USBDevice class or derived classes. 
 */
public class USBException
extends Exception {

    /**
     * Creates an USBException Exception feeding the parent constructor
     * the given message. This call is the only provided constructor for
     * this exception class.
     * <p/> 
     * Generally string will be provided in the messages and must 
     * be handled by the application.
     * @param _sMessage - string containing the exception message.
     */
    public USBException(String _sMessage) {
        // The message is passed straight to Exception, so getMessage returns it unchanged.
        super(_sMessage);
    }
}
