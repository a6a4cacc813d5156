/*
 * Drives MainActivity under Robolectric and checks what it hands to three receivers: the native
 * side, whose calls NativeSideStandIn records in a static list; the paygate service, whose binder
 * PayGateServiceStandIn records each call on; and the system, seen through the shadows of the
 * package manager, broadcasts, toasts and started activities. Most tests begin with launch. launch
 * can register the paygate service, then builds the activity from the launcher intent and drains
 * the main looper. The MainActivity methods under test are static, so tests call them directly
 * rather than through the activity instance. install and broadcast prepare installed apps and
 * deliver intents.
 */
package org.quaralix.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.nativeside.NativeSideStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.quaralix.paygate.services.PayGateServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The component that launch registers for the paygate; its intent filter carries
     * MainActivity.SERVICE_AIDL, the action the activity is expected to bind by.
     */
    private static final ComponentName PAYGATE =
            new ComponentName("ru.quaralix.paygate", "ru.quaralix.paygate.services.GateService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * This is an instance field, and JUnit builds a new test instance for every test, so each test
     * starts with an empty payGate.calls.
     */
    private final PayGateServiceStandIn payGate = new PayGateServiceStandIn();
    /**
     * This is the static list NativeSideStandIn.calls, so it outlives each test instance;
     * forgetNativeCalls empties it before every test, or entries from earlier tests would break
     * the exact-list asserts.
     */
    private final List<List<String>> natives = NativeSideStandIn.calls;

    @Before
    public void forgetNativeCalls() {
        natives.clear();
    }

    /** Launches the app as Android does, from the manifest's launcher entry. */
    private ActivityController<MainActivity> launch(boolean withPayGate) {
        if (withPayGate) {
            // Registering the service and its filter lets the package manager resolve the bind
            // intent; the next line hands payGate as the binder for binds to that component.
            packages.addServiceIfNotPresent(PAYGATE);
            packages.addIntentFilterForService(PAYGATE, new IntentFilter(MainActivity.SERVICE_AIDL));
            shadowOf(app).setComponentNameAndServiceForBindService(PAYGATE, payGate);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs work queued on the main looper during setup, such as the service connection
        // callback, so the service is bound before the test calls into it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Gives a package a MAIN/LAUNCHER activity, so getLaunchIntentForPackage for it returns an
     * intent instead of null; tests use this to turn an app from absent to installed.
     */
    private void install(String packageName, String activityName) {
        ComponentName component = new ComponentName(packageName, activityName);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // test reads natives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersReceiverBindsPayGateAndUnregistersOnDestroy() {
        ActivityController<MainActivity> controller = launch(true);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        // The five actions are the same five that relaysBroadcastsToNativeSide sends: the three
        // with the demo prefix, PAYGATE_RESULT and NEWCODE.
        assertEquals(5, shadowOf(app).getRegisteredReceivers().get(0).intentFilter.countActions());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Static, so it reaches the service through the binding made at launch, with no activity
        // reference.
        MainActivity.runPayGateSettlement();
        assertEquals(List.of(List.of("processSettlement")), payGate.calls);

        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void startWithoutPayGateBindsNothingAndOperationsDoNothing() {
        launch(false);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // With no service bound, these calls must return quietly: no exception and no call
        // recorded.
        MainActivity.runPayGatePay("COM1", "{\"amount\":100,\"merchantId\":2}");
        MainActivity.runPayGateCancelLastTransaction();
        assertTrue(payGate.calls.isEmpty());
    }

    @Test
    public void relaysBroadcastsToNativeSide() {
        launch(false);
        String demo = "com.telpo.tps550.api.demo.";
        broadcast(new Intent(demo + "BARCODE_SCAN_RESULT").putExtra("barcode", "4600000000001"));
        broadcast(new Intent(demo + "SAVE_LOG_STRING").putExtra("log", "scanner ready"));
        broadcast(new Intent(demo + "VERSION_RESULT").putExtra("version", "2.1"));
        broadcast(new Intent("ru.quaralix.paygate.PAYGATE_RESULT").putExtra("result", "OK")
                .putExtra("extraParams", "{\"rrn\":\"1\"}"));
        // Without extraParams the second argument arrives as an empty string, not null, as the
        // fifth expected entry shows.
        broadcast(new Intent("ru.quaralix.paygate.PAYGATE_RESULT").putExtra("result", "DECLINED"));
        broadcast(new Intent("ru.quaralix.codescanner.NEWCODE").putExtra("code", "QR-42"));
        // without its extra, an action sends nothing
        broadcast(new Intent(demo + "BARCODE_SCAN_RESULT"));
        broadcast(new Intent("ru.quaralix.codescanner.NEWCODE"));

        // The list follows broadcast order, and the two extra-less broadcasts add no entry,
        // leaving six.
        assertEquals(List.of(
                List.of("sendBarcodeResult", "4600000000001"),
                List.of("sendLogMessage", "scanner ready"),
                List.of("sendServiceVersionResult", "2.1"),
                List.of("sendPayGateResult", "OK", "{\"rrn\":\"1\"}"),
                List.of("sendPayGateResult", "DECLINED", ""),
                List.of("sendCodeScannerData", "QR-42")), natives);
    }

    @Test
    public void payGateOperationsReachTheBoundService() {
        launch(true);
        // Amount and merchantId leave the JSON as long 1500 and int 7, the types the service
        // method takes.
        MainActivity.runPayGatePay("COM1", "{\"amount\":1500,\"merchantId\":7}");
        // The QR amount stays the string 99.90, and returnProcess moves ahead of the port in the
        // service call.
        MainActivity.runPayGateQRPayment("COM2", "{\"returnProcess\":\"ru.app\",\"amount\":\"99.90\"}");
        // The amount string 12.34 becomes the int 1234, in hundredths, and the empty third
        // argument is not passed on.
        MainActivity.runPayGateRefundPayment("RRN1", "TX9", "", "12.34");
        MainActivity.runPayGateSettlement();
        MainActivity.runPayGateCloseDay();
        MainActivity.runPayGateCheckConnection();
        // The int 31 reaches the service as the string 31.
        MainActivity.runPayGateCancelPayment(31);
        MainActivity.runPayGateCancelLastTransaction();
        // JSON the code can't read reaches nothing and throws nothing
        MainActivity.runPayGatePay("COM1", "{\"amount\":\"lots\"}");
        MainActivity.runPayGateQRPayment("COM2", "not json");
        MainActivity.runPayGateRefundPayment("RRN1", "TX9", "", "twelve");

        // Eight calls, one per readable operation; the three unreadable ones add nothing.
        assertEquals(List.of(
                List.of("processPaymentByMerchantId", "COM1", 1500L, 7),
                List.of("processQRPayTransaction", "ru.app", "COM2", "99.90"),
                List.of("processRefundWithTransactionId", "RRN1", "TX9", 1234),
                List.of("processSettlement"),
                List.of("processCloseDayTransaction"),
                List.of("processCheckConnection"),
                List.of("processCancelPayment", "31"),
                List.of("processCancelLastTransaction")), payGate.calls);
    }

    @Test
    public void showToastShowsText() {
        launch(false);
        MainActivity.showToast("Оплата принята");
        // The toast only shows once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Оплата принята", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barcodeScannerStartsCapturePromptsAndSendsResult() {
        MainActivity activity = launch(false).get();
        ShadowActivity shadowActivity = shadowOf(activity);
        MainActivity.startBarcodeScanner();
        // Before the capture activity is installed, nothing is started for a result.
        assertNull(shadowActivity.getNextStartedActivityForResult());

        install("com.telpo.tps550.api", "com.telpo.tps550.api.barcode.Capture");
        MainActivity.startBarcodeScanner();
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        // Expects request code 292 and an explicit component naming the capture class.
        assertEquals(292, started.requestCode);
        assertEquals("com.telpo.tps550.api.barcode.Capture", started.intent.getComponent().getClassName());
        // The prompt timer is a private field read by name, so renaming barcodeCountDownTimer
        // breaks this test.
        ShadowCountDownTimer prompts = shadowOf(
                (CountDownTimer) ReflectionHelpers.getField(activity, "barcodeCountDownTimer"));
        assertTrue(prompts.hasStarted());
        // One tick with 2000 ms left is expected to show the placement prompt as a toast.
        prompts.invokeTick(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("РАЗМЕСТИТЕ ШТРИХКОД В РАМКЕ", ShadowToast.getTextOfLatestToast());

        // Result code 0 is Activity.RESULT_CANCELED, yet the qrCode extra is still expected to
        // reach the native side and the prompt timer to stop.
        shadowActivity.receiveResult(started.intent, 0, new Intent().putExtra("qrCode", "QR-7"));
        assertEquals(List.of(List.of("sendBarcodeResult", "QR-7")), natives);
        assertFalse(prompts.hasStarted());
    }

    @Test
    public void externalAppsLaunchWhenInstalledElseReportNoIntent() {
        MainActivity activity = launch(false).get();
        // With neither app installed, each launcher logs NO_INTENT_FOR_START_SERVICE and the check
        // reports 0.
        MainActivity.startQuaralixCodeScanner();
        MainActivity.startExternalService("");
        MainActivity.checkSdkServiceInstalled("");
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("ru.quaralix.codescanner", "ru.quaralix.codescanner.MainActivity");
        install("com.zcs.ttlicn_apiservice", "com.zcs.ttlicn_apiservice.MainActivity");
        MainActivity.startQuaralixCodeScanner();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        MainActivity.startExternalService("");
        Intent external = shadowOf(activity).getNextStartedActivity();
        MainActivity.checkSdkServiceInstalled("");
        assertEquals("ru.quaralix.codescanner", scanner.getComponent().getPackageName());
        assertEquals("com.zcs.ttlicn_apiservice", external.getComponent().getPackageName());
        // ANDing both flag sets with FLAG_ACTIVITY_NEW_TASK is non-zero only if both intents carry
        // it.
        assertTrue((scanner.getFlags() & external.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // In call order: two failed launches, then the check before and after install; the
        // launches that succeed log nothing.
        assertEquals(List.of(
                List.of("sendLogMessage", "NO_INTENT_FOR_START_SERVICE"),
                List.of("sendLogMessage", "NO_INTENT_FOR_START_SERVICE"),
                List.of("sendCheckSdkServiceInstalledResult", "0"),
                List.of("sendCheckSdkServiceInstalledResult", "1")), natives);
    }

    @Test
    public void sdCardPathGoesToNativeSide() {
        launch(false);
        MainActivity.getSdCardPath("");
        assertEquals(List.of(List.of("sendSdCardPath",
                Environment.getExternalStorageDirectory().toString())), natives);
    }

    @Test
    public void broadcastsToLoggerAndApiServer() {
        Activity activity = launch(false).get();
        // 12 and 3 are expected as int extras terminalId and dealerId.
        MainActivity.sendMessageToMQTTLogger(activity, "paid 100", 12, 3);
        MainActivity.sendApiServerBroadcast("ru.quaralix.apiserver.COMMAND", "command", "status");

        // Kept in send order, so index 0 is the logger intent and 1 the API server intent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent logger = sent.get(0);
        assertEquals("ru.quaralix.armaxmqttlogger.MESSAGE", logger.getAction());
        assertEquals("paid 100", logger.getStringExtra("logmessage"));
        assertEquals(12, logger.getIntExtra("terminalId", 0));
        assertEquals(3, logger.getIntExtra("dealerId", 0));
        Intent apiServer = sent.get(1);
        assertEquals("ru.quaralix.apiserver.COMMAND", apiServer.getAction());
        assertEquals("status", apiServer.getStringExtra("command"));
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps in the stopped state too.
        assertTrue((apiServer.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
    }

    @Test
    public void imeiFromTelephonyElseAndroidId() {
        // android_id is the value of Settings.Secure.ANDROID_ID; without READ_PHONE_STATE, getIMEI
        // is expected to fall back to it.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3");
        assertEquals("a1b2c3", MainActivity.getIMEI(app));
        // Once the permission is granted and a device id set, the telephony value wins over the
        // Android ID.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        assertEquals("356938035643809", MainActivity.getIMEI(app));
    }
}
