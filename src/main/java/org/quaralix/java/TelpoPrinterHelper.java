/*
 * Wraps a single USB thermal printer held in static state for the whole process. initPrinter
 * creates and configures it, status and print calls use it while it is non-null, and stopPrinter
 * releases it so it can be initialised again. Almost every step appends a timestamped line to
 * log_java.txt on external storage, and each printed image is also saved there as a PNG.
 * createQrCode is independent of the printer: it renders a code into a packed one-bit bitmap with
 * a size header.
 */
package org.quaralix.java;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class TelpoPrinterHelper {

    /**
     * Null means not initialised or stopped. While it is non-null, initPrinter ignores further
     * requests.
     */
    private static UsbThermalPrinter mUsbThermalPrinter = null;
    private static String printVersion="";
    /**
     * Numbers the saved PNG copies of printed images. It is reset to 0 by initPrinter and
     * stopPrinter, so later files reuse the same names and overwrite the earlier copies.
     */
    private static int counter = 0;
    /**
     * Print darkness, applied once at init and again before every print.
     */
    private static int printGray = 7;

    /**
     * Opens the log file in append mode on every call. Any failure, such as storage being
     * unavailable, is ignored so that logging never interrupts printing.
     */
    private static void addLogString(String msg){
       try{
           SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
           String timestamp = dateFormat.format(new Date());
           String sdPath=Environment.getExternalStorageDirectory().toString();
           try (FileOutputStream fos=new FileOutputStream(sdPath+"/log_java.txt",true);
                BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(fos))) {
               bw.write(timestamp+": "+msg);
               bw.newLine();
           }
       } catch (Exception ex){

       }
    }

    /**
     * codeFormat indexes BarcodeFormat in declaration order. It is looked up before the try, so an
     * out-of-range index throws to the caller instead of returning the 8-byte fallback. width and
     * height are hints, and the real size comes from the encoded matrix.
     */
    public static byte[] createQrCode(String data, int width, int height, int codeFormat) {


        BarcodeFormat barcodeFormat = BarcodeFormat.values()[codeFormat];
        byte[] targetPixels;
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix result = multiFormatWriter.encode(data, barcodeFormat, width, height);
            int targetW = result.getWidth();
            int targetH = result.getHeight();
            Log.v("GH_TOZED_TAGET_SIZE",String.format("%dx%d",targetW,targetH));

            // Each row is packed eight pixels per byte and padded to a whole byte. For a width of
            // 100, 100 % 8 is 4, so padDiv is 1 and each row takes 12 + 1 = 13 bytes, giving an
            // array of 8 + height × 13 bytes.
            int padDiv = (targetW % 8 == 0) ? 0 : 1;
            targetPixels = new byte[8 + targetH * (targetW / 8 +padDiv)];
            Arrays.fill(targetPixels, (byte) 0);

            for (int j = 0; j < targetH; j++) {
                for (int i = 0; i < targetW; i++) {
                    if (result.get(i, j)) {
                        // Pixels fill each byte from its most significant bit. For example, with
                        // 13 bytes per row, pixel i=10 in row j sets bit 0x80 >> 2 = 0x20 in byte
                        // 8 + j × 13 + 1.
                        targetPixels[8 + j * (targetW/8 +padDiv ) + i / 8] |= 0x80 >> (i % 8);
                    }
                }
            }
            //store size in array
            byte[] widthBytes = ByteBuffer.allocate(4).putInt(targetW).array();
            byte[] heightBytes = ByteBuffer.allocate(4).putInt(targetH).array();

            targetPixels[0] = widthBytes[0];
            targetPixels[1] = widthBytes[1];
            targetPixels[2] = widthBytes[2];
            targetPixels[3] = widthBytes[3];
            targetPixels[4] = heightBytes[0];
            targetPixels[5] = heightBytes[1];
            targetPixels[6] = heightBytes[2];
            targetPixels[7] = heightBytes[3];

        } catch (Exception ex) {
            // On an encoding failure the caller gets only an all-zero header, which reads as a
            // width and height of 0.
            targetPixels = new byte[8];
            Arrays.fill(targetPixels, (byte) 0);
            Log.v("GH_TOZED","I_CANT"+ex.toString());
        }


        return targetPixels;
    }

    //INITIALIZE PRINTER HERE
    public static void initPrinter(Context contextRef)
    {
        // The counter is reset even when the request is ignored because a printer already exists.
        counter = 0;
        if (mUsbThermalPrinter==null) {
            addLogString("ITNI_REQUESTED");
            try {
                mUsbThermalPrinter = null;
                mUsbThermalPrinter = new UsbThermalPrinter(contextRef);
                addLogString("ITNI object created");
                // Configuration has to follow start and reset, so that gray level and alignment
                // are set on the started device.
                mUsbThermalPrinter.start(0);
                addLogString("ITNI start complete");
                mUsbThermalPrinter.reset();
                addLogString("ITNI reset complete");
                mUsbThermalPrinter.setGray(printGray);
                mUsbThermalPrinter.setAlgin(1);
                addLogString("ITNI params set");
                printVersion=mUsbThermalPrinter.getVersion();
                addLogString("ITNI version received");
            } catch (TelpoException e) {
                e.printStackTrace();
                addLogString("INIT_ERROR: "+e.toString());
                // After a library error the half-initialised printer is stopped and cleared, so a
                // later initPrinter can try again.
                mUsbThermalPrinter.stop();
                mUsbThermalPrinter = null;
            } finally {
                // Runs whether or not init succeeded. After a failure it logs whatever version was
                // stored by an earlier successful init, or an empty string.
                addLogString("INIT_FINNALY: "+printVersion);
            }
        }else{
            addLogString("ITNI_REQUESTED_IGNORED");
        }
    }


    /**
     * The argument is ignored. The value returned is whatever the last successful initPrinter
     * stored, or "" if there was none.
     */
    public static String getPrinterVersion(String str)
    {
        addLogString("PRINTER_VERSION_REQUESTED");
        return printVersion;
    }

    //should return code
    public static int getPrinterStatus()
    {
        addLogString("PRINTER_STATUS_REQUESTED");
        // 16 means there is no printer object, 1 means no paper, 2 means overheating, and 17 means
        // any other error. Otherwise the library's checkStatus code is returned as is.
        if (mUsbThermalPrinter==null)return 16;
        int status=0;
        try{
            status = mUsbThermalPrinter.checkStatus();
        } catch(NoPaperException e){
            addLogString("EXCEPTION_11: " +e.toString());
            status = 1;
        } catch(OverHeatException e){
            addLogString("EXCEPTION_12: " +e.toString());
            status = 2;
        } catch(Exception e){
            addLogString("EXCEPTION_13: " +e.toString());
            status = 17;
        }
        return status;
    }

    public static void stopPrinter()
    {
        addLogString("STOP_PRINTER_REQUESTED");
        counter = 0;
        if (mUsbThermalPrinter!=null){
            // Clearing the reference lets initPrinter create a new printer. The caller then waits
            // 500 ms before this method returns.
            mUsbThermalPrinter.stop();
            mUsbThermalPrinter=null;
            try{Thread.sleep(500);}catch(Exception ex){}

        }
    }

    /**
     * contextRef is not used. Without an initialised printer the request is only logged.
     */
    public static void printBitMap(Context contextRef,byte[] printBitmap,int feed)
    {
        addLogString("PRINT_REQUESTED: "+String.format("%d",feed));
        if (mUsbThermalPrinter!=null) doPrint(printBitmap,feed);else addLogString("PRINT_CANCEL_BY: NULL");

    }

    //PRINTER METHOD
    public static void doPrint(byte[] printBitmap, int feed)
    {

        if (mUsbThermalPrinter!=null){

            try {
                // The bytes must be an encoded image that BitmapFactory can decode, not the raw
                // packed format produced by createQrCode.
                Bitmap bitm=BitmapFactory.decodeByteArray(printBitmap,0,printBitmap.length);
                saveBitmap(bitm,counter,String.format("%d",feed));
                counter++;

                    mUsbThermalPrinter.setGray(printGray);
                    // The second argument is true only when no feed is requested. A positive feed
                    // is advanced separately by walkPaper afterwards.
                    mUsbThermalPrinter.printLogo(bitm,feed<=0);

                if (feed>0) mUsbThermalPrinter.walkPaper(feed);

            } catch (Exception ex){
                addLogString("PRINT_EXCEPTION_2: "+ex.toString());
            }
        }
    }

    private static void saveBitmap(Bitmap b, int c,String postfix){
        try{
            String sdPath=Environment.getExternalStorageDirectory().toString();
            try (FileOutputStream fos=new FileOutputStream(sdPath+"/print_"+c+"_"+postfix+".png")) {
                b.compress(Bitmap.CompressFormat.PNG,100,fos);
            }
        } catch (Exception ex){

        }
    }
}
