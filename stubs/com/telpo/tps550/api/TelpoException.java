// Stand-in for the Telpo printer SDK (a device, not served): the base of its checked exceptions.
package com.telpo.tps550.api;

public class TelpoException extends Exception {
    public TelpoException(String message) {
        super(message);
    }
}
