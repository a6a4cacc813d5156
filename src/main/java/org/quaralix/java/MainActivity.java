/*
 * An Android activity hosted by Qt that connects the app's native side to other installed apps and
 * to a bound payment service. In onCreate it registers a receiver that turns five broadcast
 * actions into calls on MainActivityJavaNatives. In onStart it binds the payment service through
 * an explicit AIDL intent. Public static methods reach the live activity through m_instance to
 * show toasts, launch scanner and service apps, send broadcasts and forward payment commands.
 * Those payment commands run only after onServiceConnected has set binded. Every static method
 * needs an activity to have been constructed first, because each one that touches m_instance
 * dereferences it without a null check.
 */
package org.quaralix.java;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

import ru.quaralix.paygate.services.IGateServiceInterface;

public class MainActivity extends QtActivity
{
    public static final String SERVICE_AIDL = "ru.quaralix.paygate.services.IGateServiceInterface";
    /**
     * Set by each constructor call, so it refers to the most recently constructed activity.
     */
    private static MainActivity m_instance;

    private Integer maxCheckImageIndex=0;

    public MainActivity()
    {
        m_instance = this;
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired on the same instance.
     */
    private BroadcastReceiver serviceIntentReceiver;

    @Override
    public void onCreate(Bundle bundle)
    {
        // A failure in the Qt base onCreate is only logged, so the receiver below is still
        // registered.
        try {
            super.onCreate(bundle);
        } catch (Exception ex){
            Log.d("quaralix", "mainactivity oncreate exception = "+ex.getMessage());
        }

        // Each action added here has exactly one branch in onReceive. An action added to the
        // filter without a matching branch is received and then ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT");
        filter.addAction("com.telpo.tps550.api.demo.SAVE_LOG_STRING");
        filter.addAction("com.telpo.tps550.api.demo.VERSION_RESULT");
        filter.addAction("ru.quaralix.paygate.PAYGATE_RESULT");
        filter.addAction("ru.quaralix.codescanner.NEWCODE");

        this.serviceIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("Quaralix", "Got broadcast intent name="+action);
                // The barcode value is passed on as soon as the extra exists. Unlike the NEWCODE
                // branch, there is no null check, so a non-string extra reaches the native side as
                // null.
                if (action.equals("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT")){
                    if (intent.hasExtra("barcode")) {
                        String barcodeStr = intent.getStringExtra("barcode");
                        MainActivityJavaNatives.sendBarcodeResult(barcodeStr);
                    }
                }else if (action.equals("com.telpo.tps550.api.demo.SAVE_LOG_STRING")){
                    if (intent.hasExtra("log")) {
                        String logStr = intent.getStringExtra("log");
                        MainActivityJavaNatives.sendLogMessage(logStr);
                    }
                }else if (action.equals("com.telpo.tps550.api.demo.VERSION_RESULT")){
                    if (intent.hasExtra("version")) {
                        String versionStr = intent.getStringExtra("version");
                        MainActivityJavaNatives.sendServiceVersionResult(versionStr);
                    }
                }else if (action.equals("ru.quaralix.paygate.PAYGATE_RESULT")){
                    if (intent.hasExtra("result")) {
                        String resultString = intent.getStringExtra("result");
                        // A missing extraParams becomes an empty string, so the native receiver
                        // always gets a non-null second argument.
                        String extraParams = intent.hasExtra("extraParams")?intent.getStringExtra("extraParams"):"";
                        Log.d("quaralix", "ru.quaralix.paygate.PAYGATE_RESULT result="+resultString);
                        Log.d("quaralix", "ru.quaralix.paygate.PAYGATE_RESULT extraparams="+extraParams);
                        MainActivityJavaNatives.sendPayGateResult(resultString, extraParams);
                        Log.d("quaralix", "after MainActivityJavaNatives.sendPayGateResult");
                    }
                }else if (action.equals("ru.quaralix.codescanner.NEWCODE")){
                    if (intent.hasExtra("code")) {
                        String barcodeStr = intent.getStringExtra("code");
                        Log.d("quaralix", "ru.quaralix.codescanner.NEWCODE data="+barcodeStr);
                        // getStringExtra returns null when the extra is present but is not a
                        // String. Such values are dropped here rather than forwarded.
                        if(barcodeStr!=null) {
                            MainActivityJavaNatives.sendCodeScannerData(barcodeStr);
                            Log.d("quaralix", "after MainActivityJavaNatives.sendCodeScannerData");
                        }
                    }
                }
            }
        };

        this.registerReceiver(this.serviceIntentReceiver, filter);
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy. Every
     * runPayGate method checks this flag and silently does nothing while it is false.
     */
    boolean binded = false;
    private static final String GATE_SERVICE_AIDL = "ru.quaralix.paygate.services.IGateServiceInterface";
    /**
     * The AIDL proxy set in onServiceConnected. onStart tries to bind only while this is still
     * null.
     */
    private IGateServiceInterface gateService = null;

    ServiceConnection gateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the generated AIDL proxy, so that later calls become IPC
            // calls into the payment service.
            gateService = IGateServiceInterface.Stub.asInterface(service);
            binded = true;
            Log.d("quaralix", "paygate onServiceConnected ru.quaralix.paygate.services.IGateServiceInterface");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            binded = false;
            Log.d("quaralix", "paygate onServiceDisconnected ru.quaralix.paygate.services.IGateServiceInterface");
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binding is retried on every start until a proxy exists. If createExplicitIntent returns
        // null, no bind happens and all payment commands stay no-ops.
        try {
            //here we bind to paygate service
            if (this.gateService == null) {
                Log.d("quaralix", "bind service paygate "+GATE_SERVICE_AIDL);

                // bindService rejects implicit service intents on Android 5.0 and later, so the
                // action-only intent is first resolved to a concrete component.
                Intent updatedIntent = createExplicitIntent(MainActivity.this, new Intent(GATE_SERVICE_AIDL));
                if (updatedIntent != null) {
                    Log.d("quaralix", "bind service paygate updatedIntent != null");
                    this.bindService(updatedIntent, gateServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } catch (Exception ex){
            Log.d("quaralix", "error bind service paygate "+ex.getMessage());
        }
    }

    /**
     * Resolves the implicit intent against installed services and succeeds only if exactly one
     * service matches. With zero matches or more than one, it returns null. Otherwise it copies
     * the intent, including its action, and pins the resolved package and class name onto the
     * copy.
     */
    private Intent createExplicitIntent(Context context, Intent implicitIntent) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * The text reaches the UI-thread runnable through this field. The runnable reads it when it
     * runs, not when it is posted.
     */
    public String toastMessage="";
    /**
     * Safe to call from a non-UI thread, because the toast itself is created and shown via
     * runOnUiThread.
     */
    public static void showToast(String text) {
        m_instance.toastMessage=text;
        m_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(m_instance, m_instance.toastMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    /**
     * Does nothing if the capture package exposes no activity. Otherwise it starts the capture
     * screen with request code 292, which onActivityResult matches, and starts the prompt timer
     * that onActivityResult cancels. If the activity cannot be found, the timer is not started.
     */
    public static void startBarcodeScanner()
    {
        boolean installed = m_instance.checkPackage("com.telpo.tps550.api");
        if (installed) {
            Intent intent = new Intent();
            intent.setClassName("com.telpo.tps550.api", "com.telpo.tps550.api.barcode.Capture");
            try{
                m_instance.startActivityForResult(intent, 292);
                m_instance.barcodeCountDownTimer.start();
            } catch (ActivityNotFoundException e) {
                //cannot start activity
            }
        }
    }

    /**
     * Nothing comes back from this call itself. When the launch intent is missing, the only signal
     * is a log message sent to the native side.
     */
    public static void startQuaralixCodeScanner(){
        Log.d("quaralix", "startQuaralixCodeScanner ");
        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.codescanner");
        if (intent == null) {
            //package not installed
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE");
            return;
        }
        // NEW_TASK makes the scanner app open in its own task rather than on top of this
        // activity's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("quaralix", "startActivity ");
        m_instance.startActivity(intent);
    }

    /**
     * Runs for 300000 ms and ticks every 2000 ms, which gives about 150 short toasts that repeat a
     * fixed scan prompt near the bottom centre. It is started by startBarcodeScanner and normally
     * stopped early by onActivityResult. onFinish does nothing, so after five minutes the prompts
     * just stop.
     */
    private CountDownTimer barcodeCountDownTimer = new CountDownTimer(300000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {
            m_instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast scanToast = Toast.makeText(m_instance, "РАЗМЕСТИТЕ ШТРИХКОД В РАМКЕ", Toast.LENGTH_SHORT);
                    scanToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 33);
                    scanToast.show();
                }
            });
        }
        @Override
        public void onFinish() {

        }
    } ;

    /**
     * Only request code 292 is handled. The timer is cancelled for any result code, but the qrCode
     * extra, which may be null, is forwarded only when resultCode is 0 and data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 292:
                //here we process result
                m_instance.barcodeCountDownTimer.cancel();
                if(resultCode==0&&data!=null){
                    //barcode_result
                    String barcode_str = data.getStringExtra("qrCode");
                    Log.d("Qt", "onActivityResult BARCODE_: "+barcode_str);
                    MainActivityJavaNatives.sendBarcodeResult(barcode_str);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        // The receiver is always unregistered. The service is unbound only if a proxy was ever
        // obtained, since unbinding a connection that was never bound would throw.
        this.unregisterReceiver(this.serviceIntentReceiver);
        if (this.gateService != null) {
            this.unbindService(gateServiceConnection);
            binded = false;
        }
        super.onDestroy();
    }


    /**
     * The argument is ignored. The root path of external storage is pushed to the native side
     * instead of being returned.
     */
    public static void getSdCardPath(String temp) {
        File sdcard = Environment.getExternalStorageDirectory();
        MainActivityJavaNatives.sendSdCardPath(sdcard.toString());
    }

    /**
     * Asks for activities in the given package with no action set. The result is true when the
     * package exposes at least one activity, which counts as installed.
     */
    private boolean checkPackage(String packageName) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> res = pm.queryIntentActivities(new Intent().setPackage(packageName), PackageManager.GET_INTENT_FILTERS);
        if (res != null && res.size() >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Starts the service app's launcher activity in a new task, or reports
     * NO_INTENT_FOR_START_SERVICE to the native side when no launch intent exists.
     */
    private void startNewExternalServiceActivity(){
        String packageName = "com.zcs.ttlicn_apiservice";
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            //package not installed
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE");
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    public static void startExternalService(String temp) {
        m_instance.startNewExternalServiceActivity();
    }

    /**
     * The argument is ignored. The result is reported to the native side as the string "1" or "0".
     */
    public static void checkSdkServiceInstalled(String temp) {
        boolean installed = m_instance.checkPackage("com.zcs.ttlicn_apiservice");
        MainActivityJavaNatives.sendCheckSdkServiceInstalledResult(installed?"1":"0");
    }


    /**
     *
     * send message to mqtt logger service
     */
    public static void sendMessageToMQTTLogger(Context context, String logMessage,int terminalId, int dealerId)
    {
        // Uses the given context instead of m_instance, so it works without an activity.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that have never been started still
        // get the broadcast.
        Log.d("mqtt","handyterm send message broadcast message="+logMessage);
        Intent intent=new Intent();
        intent.setAction("ru.quaralix.armaxmqttlogger.MESSAGE");
        intent.putExtra("logmessage",logMessage);
        intent.putExtra("terminalId",terminalId);
        intent.putExtra("dealerId",dealerId);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * First tries the telephony device ID. If that is null, empty, or throws (for example without
     * the phone permission), it falls back to the ANDROID_ID secure setting. Outer failures are
     * swallowed and null becomes "", so callers never get null.
     */
    public static String getIMEI(Context context) {
        String imei="";
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (mTelephonyMgr!=null)
                    imei=mTelephonyMgr.getDeviceId();
            } catch (Exception e) {}

            if (imei == null || imei
                    .length() == 0) {
                imei = Settings.Secure.getString(
                        context.getContentResolver(), "android_id");
            }
        } catch (Exception ex){
        }
        if(imei==null)imei = "";
        return imei;
    }

    /**
     * Builds a broadcast whose action is param1 and whose single string extra has key param2 and
     * value param3.
     */
    public static void sendApiServerBroadcast(String param1, String param2, String param3) {
        Intent intent=new Intent();
        intent.setAction(param1);
        intent.putExtra(param2,param3);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        m_instance.sendBroadcast(intent);
    }

    /**
     * param must be a JSON object with a numeric amount read as long and a merchantId read as int,
     * for example {"amount":15000,"merchantId":3}. Parse errors, missing keys and remote failures
     * are all swallowed, and no result is returned here.
     */
    public static void runPayGatePay(String port, String param) {
        try {
            if (m_instance.binded == true) {
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(param).getAsJsonObject();
                long amount = obj.get("amount").getAsLong();
                int merchantId = obj.get("merchantId").getAsInt();
                m_instance.gateService.processPaymentByMerchantId(port, amount, merchantId);
            }
        } catch (Exception ex) {
        }
    }

    public static void runPayGateQRPayment(String COMPortName, String jsonParams){
        Log.d("QUARALIX", "mainactivity runPayGateQRPayment m_instance.binded="+m_instance.binded);
        try{
            if(m_instance.binded == true){
                //load params
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(jsonParams).getAsJsonObject();
                // Both fields are read as strings and handed to the service unchanged. A missing
                // key throws inside the try and the call is only logged.
                String returnProcess = obj.get("returnProcess").getAsString();
                String amount = obj.get("amount").getAsString();
                Log.d("QUARALIX", "mainactivity before m_instance.gateService.processQRPayTransaction returnprocess="+returnProcess+" amount="+amount);
                m_instance.gateService.processQRPayTransaction(returnProcess, COMPortName, amount);
            }
        }catch (Exception ex){
            Log.d("QUARALIX", "mainactivity runPayGateQRPayment exception="+ex.getMessage());
        }
    }

    public static void runPayGateRefundPayment(String rrn, String transactionId, String pp3, String refundSum)
    {
        Log.d("QUARALIX", "mainactivity runPayGateRefundPayment m_instance.binded="+m_instance.binded);
        try {
            if (m_instance.binded == true) {
                Log.d("QUARALIX", "mainactivity before m_instance.gateService.runPayGateRefundPayment RRN="+rrn+" transactionId="+transactionId+" amount="+refundSum);
                // refundSum is a decimal string in whole units that is converted to hundredths.
                // For example, "12.34" times 100 gives 1233.9999999999998, and Math.round turns
                // that into 1234. Truncating instead of rounding would give 1233.
                double amount = Double.parseDouble(refundSum)*100;
                m_instance.gateService.processRefundWithTransactionId(rrn,transactionId,(int)Math.round(amount));
            }
        } catch (Exception ex) {
            Log.d("QUARALIX", "mainactivity runPayGateRefundPayment exception="+ex.getMessage());
        }
    }

    public static void runPayGateSettlement(){
        try {
            if (m_instance.binded == true) {
                m_instance.gateService.processSettlement();
            }
        } catch (Exception ex) { }

    }

    public static void runPayGateCloseDay(){
        try {
            if (m_instance.binded == true) {
                m_instance.gateService.processCloseDayTransaction();
            }
        } catch (Exception ex) { }
    }

    public static void runPayGateCheckConnection(){
        try {
            if (m_instance.binded == true) {
                m_instance.gateService.processCheckConnection();
            }
        } catch (Exception ex) { }
    }

    public static void runPayGateCancelPayment(int paymentId){
        try {
            if (m_instance.binded == true) {
                // The numeric id is passed to the service as its decimal string, so 42 becomes
                // "42".
                m_instance.gateService.processCancelPayment(String.valueOf(paymentId));
            }
        } catch (Exception ex) { }
    }

    public static void runPayGateCancelLastTransaction(){
        try {
            if (m_instance.binded == true) {
                m_instance.gateService.processCancelLastTransaction();
            }
        } catch (Exception ex) { }
    }
}
