// Stand-in for the Qt app's C++ side, which implements the natives of MainActivityJavaNatives through
// JNI and is not in this project. Robolectric takes it as a shadow (robolectric.properties); it keeps
// each call it receives, the method's name first, then its arguments.
package org.quaralix.nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.quaralix.java.MainActivityJavaNatives")
public class NativeSideStandIn {
    public static final List<List<String>> calls = new ArrayList<>();

    private static void keep(String... call) {
        calls.add(Arrays.asList(call));
    }

    @Implementation protected static void sendBarcodeResult(String resultBarcode) {
        keep("sendBarcodeResult", resultBarcode);
    }
    @Implementation protected static void sendLogMessage(String logMessage) {
        keep("sendLogMessage", logMessage);
    }
    @Implementation protected static void sendServiceVersionResult(String versionMessage) {
        keep("sendServiceVersionResult", versionMessage);
    }
    @Implementation protected static void sendPayGateResult(String result, String param) {
        keep("sendPayGateResult", result, param);
    }
    @Implementation protected static void sendSdCardPath(String sdcardPath) {
        keep("sendSdCardPath", sdcardPath);
    }
    @Implementation protected static void sendCheckSdkServiceInstalledResult(String result) {
        keep("sendCheckSdkServiceInstalledResult", result);
    }
    @Implementation protected static void sendCodeScannerData(String data) {
        keep("sendCodeScannerData", data);
    }
}
