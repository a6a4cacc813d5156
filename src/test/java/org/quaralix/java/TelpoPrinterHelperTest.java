/*
 * Tests TelpoPrinterHelper's static API against UsbThermalPrinter and its exceptions, whose static
 * fields record printed bitmaps and fed paper and inject faults. freshPrinter resets those fields
 * and creates the external-storage directory, where the helper is expected to write its log and
 * saved images. stop calls stopPrinter after every test; the lifecycle test expects status 16
 * before any init.
 */
package org.quaralix.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelpoPrinterHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File sdCard = Environment.getExternalStorageDirectory();

    @Before
    public void freshPrinter() {
        // The log and the print_*.png files are read from this directory, so it must exist first.
        sdCard.mkdirs();
        // These fields are static, so they are reset by hand before each test.
        UsbThermalPrinter.printed.clear();
        UsbThermalPrinter.walkedLines = 0;
        UsbThermalPrinter.fault = null;
    }

    @After
    public void stop() {
        TelpoPrinterHelper.stopPrinter();
    }

    @Test
    public void createQrCodePacksRowsOneBitAPixelAfterSizeHeader() throws Exception {
        for (BarcodeFormat format : new BarcodeFormat[] {BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128}) {
            // The format goes in as its BarcodeFormat ordinal; 101x60 is only the requested size,
            // so the test compares against ZXing's own matrix for the same input.
            byte[] packed = TelpoPrinterHelper.createQrCode("PAY-0042", 101, 60, format.ordinal());
            BitMatrix matrix = new MultiFormatWriter().encode("PAY-0042", format, 101, 60);
            // Header: width then height as big-endian ints, ByteBuffer's default order, 8 bytes in
            // all.
            ByteBuffer header = ByteBuffer.wrap(packed, 0, 8);
            int width = header.getInt();
            int height = header.getInt();
            assertEquals(matrix.getWidth(), width);
            assertEquals(matrix.getHeight(), height);
            // Each row is padded to whole bytes: a width of 101 gives (101+7)/8 = 13 bytes.
            int rowBytes = (width + 7) / 8;
            assertEquals(8 + height * rowBytes, packed.length);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Bit 7 of each byte is the leftmost pixel, and a set bit means dark; x = 10
                    // lands in byte 1 of its row under mask 0x80 >> 2 = 0x20.
                    boolean dark = (packed[8 + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                    assertEquals(format + " " + x + "," + y, matrix.get(x, y), dark);
                }
            }
        }
        // EAN-13 takes digits only
        assertArrayEquals(new byte[8],
                TelpoPrinterHelper.createQrCode("not digits", 100, 50, BarcodeFormat.EAN_13.ordinal()));
    }

    @Test
    public void printerLifecycleReportsStatusAndLogs() throws Exception {
        // Status is 16 before any init, and a start that throws leaves it 16.
        assertEquals(16, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.fault = new TelpoException("printer not ready");
        TelpoPrinterHelper.initPrinter(context);
        assertEquals(16, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.fault = null;
        TelpoPrinterHelper.initPrinter(context);
        assertTrue(UsbThermalPrinter.started);
        assertEquals("USB thermal printer stand-in 1.0", TelpoPrinterHelper.getPrinterVersion(""));
        assertEquals(UsbThermalPrinter.STATUS_OK, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.fault = new NoPaperException();
        // Faults from checkStatus map to codes: NoPaperException gives 1, OverHeatException 2, any
        // other TelpoException 17.
        assertEquals(1, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.fault = new OverHeatException();
        assertEquals(2, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.fault = new TelpoException("cutter jammed");
        assertEquals(17, TelpoPrinterHelper.getPrinterStatus());

        // A second init while started is expected to be skipped and logged as
        // ITNI_REQUESTED_IGNORED, even though fault is still set and start would throw.
        TelpoPrinterHelper.initPrinter(context);
        TelpoPrinterHelper.stopPrinter();
        assertFalse(UsbThermalPrinter.started);
        assertEquals(16, TelpoPrinterHelper.getPrinterStatus());

        String log = new String(Files.readAllBytes(new File(sdCard, "log_java.txt").toPath()));
        for (String step : new String[] {"ITNI_REQUESTED", "INIT_ERROR", "ITNI version received", "EXCEPTION_11",
                "EXCEPTION_12", "EXCEPTION_13", "ITNI_REQUESTED_IGNORED", "STOP_PRINTER_REQUESTED"}) {
            // Each step must follow ': ' somewhere in the log; only presence is checked, not
            // order.
            assertTrue(step, log.contains(": " + step));
        }
    }

    @Test
    public void printBitMapPrintsSavesAndFeeds() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        TelpoPrinterHelper.printBitMap(context, png.toByteArray(), 3);
        // Before init, nothing reaches the printer.
        assertTrue(UsbThermalPrinter.printed.isEmpty());

        TelpoPrinterHelper.initPrinter(context);
        TelpoPrinterHelper.printBitMap(context, png.toByteArray(), 3);
        TelpoPrinterHelper.printBitMap(context, png.toByteArray(), 0);
        assertEquals(2, UsbThermalPrinter.printed.size());
        assertEquals(48, UsbThermalPrinter.printed.get(0).getWidth());
        assertEquals(20, UsbThermalPrinter.printed.get(0).getHeight());
        // The last argument is paper fed after printing: 3 + 0 gives 3.
        assertEquals(3, UsbThermalPrinter.walkedLines);
        // The saved PNG names end in the lines argument of each call.
        assertTrue(new File(sdCard, "print_0_3.png").length() > 0);
        assertTrue(new File(sdCard, "print_1_0.png").length() > 0);
    }
}
