/*
 * Native entry points whose bodies live in a loaded native library. MainActivity calls them to
 * push scan results, log lines, service results and paths into native code. Every argument is a
 * String.
 */
package org.quaralix.java;

class MainActivityJavaNatives
{
    public static native void sendBarcodeResult(String resultBarcode);
    public static native void sendLogMessage(String logMessage);
    public static native void sendServiceVersionResult(String versionMessage);
    public static native void sendPayGateResult(String result, String param);
    public static native void sendSdCardPath(String sdcardPath);
    public static native void sendCheckSdkServiceInstalledResult(String result);
    public static native void sendPrinterInitResult(String result);
    public static native void sendPrinterVersion(String versionString);
    public static native void sendCodeScannerData(String data);
}
