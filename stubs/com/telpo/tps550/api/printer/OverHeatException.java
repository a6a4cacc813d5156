// Stand-in for the Telpo printer SDK (a device, not served): the printer head is overheated.
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class OverHeatException extends TelpoException {
    public OverHeatException() {
        super("over heat");
    }
}
