// Stand-in for the Telpo printer SDK (a device, not served): the printer is out of paper.
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class NoPaperException extends TelpoException {
    public NoPaperException() {
        super("no paper");
    }
}
