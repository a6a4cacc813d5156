// Stand-in for the Telpo SDK's USB thermal printer (a device, not served). It keeps what it printed
// and the paper it walked; a test sets `fault` to make start fail and checkStatus report an
// out-of-paper, overheated or other state.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.telpo.tps550.api.TelpoException;

import java.util.ArrayList;
import java.util.List;

public class UsbThermalPrinter {
    public static final int STATUS_OK = 0;
    public static final List<Bitmap> printed = new ArrayList<>();
    public static int walkedLines;
    public static TelpoException fault;
    public static boolean started;

    public UsbThermalPrinter(Context context) {
    }

    public void start(int type) throws TelpoException {
        if (fault != null) throw fault;
        started = true;
    }

    public void reset() throws TelpoException {
    }

    public void setGray(int level) throws TelpoException {
    }

    public void setAlgin(int mode) throws TelpoException {
    }

    public String getVersion() throws TelpoException {
        return "USB thermal printer stand-in 1.0";
    }

    public int checkStatus() throws TelpoException {
        if (fault != null) throw fault;
        return STATUS_OK;
    }

    public void printLogo(Bitmap bitmap, boolean last) throws TelpoException {
        checkStatus();
        printed.add(bitmap);
    }

    public void walkPaper(int lines) throws TelpoException {
        walkedLines += lines;
    }

    public void stop() {
        started = false;
    }
}
