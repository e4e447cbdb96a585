/*
 * Scans for a left and right Bluetooth LE insole, connects them through a bound
 * BluetoothLeService, and keeps the two sides in static BtDev slots that every instance shares. A
 * delayed scan fills the slots by advertised name or address. The firmware version of the accepted
 * device then picks which connect routine runs when scanning stops. Service broadcasts are matched
 * to a side and turned into messages on mHandler, which passes version 2 and 3 traffic to their
 * own unit singletons and handles version 1 here. GATT reads, writes and notification changes are
 * queued to a background looper thread that issues them one at a time, and a locked pair of
 * addresses in shared preferences limits which devices are accepted. onCreate must run before
 * scanning or writing, and onDestroy stops the thread, disconnects and unbinds.
 */
package com.jalbeto.insole.Model;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalbeto.insole.BluetoothLeService;
import com.jalbeto.insole.GattUtils;
import com.jalbeto.insole.R;

import java.util.UUID;

//需要在蓝牙连接上的时候调用 createOldVersionConnectedTimer 函数，保证10秒后还没有连接成功后进行连接错误回调
public class InsoleManager extends InsoleUnitBase {

    /**
     * Request code for asking the user to enable Bluetooth; onActivityResult treats only this code
     * together with RESULT_OK as success.
     */
    public static final int REQUEST_ENABLE_BT = 101;

    /**
     * Runs on the looper of the thread that constructs the manager; setState and the broadcast
     * receiver post to it, so connection changes and data from broadcasts are handled here in
     * arrival order.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy clears liveFlag, any arriving message purges the whole queue,
            // including pending connect timeouts and scan runnables, and is itself dropped.
            if (liveFlag == false) {
                mHandler.removeCallbacksAndMessages(null);
                return;
            }
            // 版本2、版本3的消息交给对应的鞋垫单元处理
            if (firmwareVersion() == BT_INSOLE_VERSION_3) {
                V3InsoleUnit.getInstance().handleMessage(msg);
                return;
            }
            if (firmwareVersion() == BT_INSOLE_VERSION_2) {
                WeChatInsoleUnit.getInstance().handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE: {
                    // arg2 carries the side given to setState; the receiver passes 0 when the
                    // address matched neither slot.
                    int LR = msg.arg2;
                    switch (msg.arg1) {
                        case STATE_CONNECTED: {
                            Log.d("Kestrel", "Handler STATE_CONNECTED");
                            // Service discovery finished, so the pending wait is cancelled. A
                            // fresh 10 s timer is armed only while the other side is still connecting.
                            resetConnectWaitTimer();
                            // For example, left finishing while right is still connecting re-arms
                            // the timeout for right; left finishing after right is already
                            // connected leaves no timer running.
                            BtDev other = LR == LEFT ? btDevRight : btDevLeft;
                            if (other != null && !other.connected)
                                createOldVersionConnectedTimer();
                            // 0x180F and 0x2A19 are the standard Bluetooth SIG Battery Service and
                            // Battery Level; the temperature characteristic string is the same one
                            // the receiver maps to TEMPERATURE_GET.
                            UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
                            UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
                            UUID insoleService = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");
                            UUID tempratureCharacteristic = UUID.fromString("2f2e2d2c-2b2a-2928-2726-252423222120");
                            if (LR == LEFT) {
                                Log.d(TAG, "left read battery,temperature.Enable battery notiy");
                                // The flag is set before the listener call, so isConnectDeviceEx
                                // called from the listener already counts this side; the second
                                // argument tells whether the right side is connected too.
                                btDevLeft.connected = true;
                                if (listener != null)
                                    listener.onConnect(true, btDevRight != null && btDevRight.connected);
                                // Four requests go to the worker in order: read battery, read
                                // temperature, then enable updates on both. The worker pauses 300
                                // ms after each, so the last is issued about 900 ms after the
                                // first; a characteristic absent from the GATT table is passed on
                                // as whatever findCharacteristic returns.
                                sendChildMsg(CHILD_MSG_READ, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, batteryService, batteryLevel), null, false);
                                sendChildMsg(CHILD_MSG_READ, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, insoleService, tempratureCharacteristic), null, false);
                                sendChildMsg(CHILD_MSG_NOTIFY, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, batteryService, batteryLevel), null, true);
                                sendChildMsg(CHILD_MSG_NOTIFY, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, insoleService, tempratureCharacteristic), null, true);
                                // Reads the current temperature from the shared InsoleObject and
                                // sets the same value back; what that does rests in InsoleObject.
                                int temprature = getInsole().getTemprature();
                                getInsole().setTemprature(temprature);
                                // syncCloudMac is empty in this class; a subclass can override it
                                // to act on the connected address.
                                syncCloudMac(btDevLeft.device.getAddress());
                            } else if (LR == RIGHT) {
                                Log.d(TAG, "right read battery,temperature.Enable battery notiy");
                                // Mirror of the left branch with the sides swapped; the listener's
                                // first argument is false for right.
                                btDevRight.connected = true;
                                if (listener != null)
                                    listener.onConnect(false, btDevLeft != null && btDevLeft.connected);
                                sendChildMsg(CHILD_MSG_READ, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, batteryService, batteryLevel), null, false);
                                sendChildMsg(CHILD_MSG_READ, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, insoleService, tempratureCharacteristic), null, false);
                                sendChildMsg(CHILD_MSG_NOTIFY, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, batteryService, batteryLevel), null, true);
                                sendChildMsg(CHILD_MSG_NOTIFY, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, insoleService, tempratureCharacteristic), null, true);
                                int temprature = getInsole().getTemprature();
                                getInsole().setTemprature(temprature);
                                syncCloudMac(btDevRight.device.getAddress());
                            }
                            break;
                        }
                        // A disconnect drops the side entirely: its fields are cleared and the
                        // slot set to null, so sequenceConnectDevice no longer tries it and a new
                        // scan must find it again.
                        case STATE_FAIL:
                            if (LR == LEFT) {
                                if (btDevLeft != null) {
                                    Log.d(TAG, "lose left btDevLeft not null");
                                    btDevLeft.connected = false;
                                    btDevLeft.gatt = null;
                                    btDevLeft.device = null;
                                } else {
                                    Log.d(TAG, "lose left btDevLeft is null");
                                }
                                btDevLeft = null;
                                // The second argument is true only when the other slot is already
                                // null, so the listener can tell both sides are gone; losing left
                                // after right was lost passes (true, true).
                                if (listener != null)
                                    listener.onLoseConnect(true, btDevRight == null);
                            } else if (LR == RIGHT) {
                                if (btDevRight != null) {
                                    Log.d(TAG, "lose right btDevright not null");
                                    btDevRight.connected = false;
                                    btDevRight.device = null;
                                    btDevRight.gatt = null;
                                } else {
                                    Log.d(TAG, "lose right btDevRight is null");
                                }
                                btDevRight = null;
                                if (listener != null)
                                    listener.onLoseConnect(false, btDevLeft == null);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Comes from ACTION_DATA_AVAILABLE with arg1 holding the characteristic code and
                // arg2 the side; only the first byte of the data is used.
                case MESSAGE_READ: {
                    byte[] readBuf = (byte[]) msg.obj;
                    if (readBuf == null || readBuf.length == 0) {
                        Log.w(TAG, "MESSAGE_READ data is null or length is 0");
                        break;
                    }
                    Log.i(TAG, "MESSAGE_READ: characteristic=" + msg.arg1 + " LR=" + msg.arg2 + " data=" + readBuf[0]);
                    int characteristic = msg.arg1;
                    int LR = msg.arg2;
                    if (LR == LEFT) {
                        if (characteristic == BATTERY) {
                            // Masking turns the signed byte into 0..255, so a raw byte of -56
                            // reports a battery level of 200.
                            int battery = readBuf[0] & 0xff;
                            Log.d(TAG, "left battery = " + battery);
                            if (listener != null)
                                listener.onGetBattery(true, battery);
                        } else if (characteristic == TEMPERATURE_GET && btDevLeft != null) {
                            // Stored back as a byte with the same bits; the version 1 write path
                            // feeds this value into getTemperatureCode. Ignored when the slot has
                            // already been cleared.
                            btDevLeft.temperature = (byte) (readBuf[0] & 0xff);
                        }
                    } else if (LR == RIGHT) {
                        if (characteristic == BATTERY) {
                            int battery = readBuf[0] & 0xff;
                            Log.d(TAG, "right battery = " + battery);
                            if (listener != null)
                                listener.onGetBattery(false, battery);
                        } else if (characteristic == TEMPERATURE_GET && btDevRight != null) {
                            btDevRight.temperature = (byte) (readBuf[0] & 0xff);
                        }
                    }
                    break;
                }
                case MESSAGE_WRITE: {
                    // Only logs the length and first byte; nothing else acts on write
                    // confirmations here.
                    byte[] writeBuf = (byte[]) msg.obj;
                    Log.d(TAG, "writeBuf.length=" + writeBuf.length + " writeBuf[0]=" + writeBuf[0]);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Static context set by the context constructor and shared by every instance; the scan
     * callback casts it to Activity, so getInstance must receive an Activity.
     */
    protected static Context cw;
    /**
     * Single static listener, replaced by each setListener call; every callback site checks it for
     * null first.
     */
    protected static InsoleOperListener listener;
    /**
     * Created lazily by getInsole and reused afterwards.
     */
    private InsoleObject insoleObject;

    /**
     * Per-side record: device and rssi from the scan, gatt from startConnect, connected set once
     * service discovery finishes, temperature from the last TEMPERATURE_GET read.
     */
    protected class BtDev {
        BluetoothDevice device = null;
        BluetoothGatt gatt = null;
        boolean connected = false;
        byte temperature = 0;
        int rssi;

    }

    /**
     * Side slots, static so every instance sees the same pair; null means no device chosen for
     * that side. Scan results fill them, while disconnects, stopConnect and resetDeviceModel clear
     * them.
     */
    protected static BtDev btDevLeft;
    protected static BtDev btDevRight;

    // Service 的返回值
    protected static BluetoothLeService mBluetoothLeService;
    /**
     * Bound to the worker thread's looper and assigned inside WorkspaceThread.run, so sendChildMsg
     * needs onCreate to have started that thread and its looper to be ready.
     */
    private static Handler mChildListHandler;
    /**
     * Scan length in milliseconds before scanDevice's runnable counts what was found.
     */
    private static final long SCAN_PERIOD=8000;

    // 定义Insole Gatt 的Action

    protected final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    /**
     * The receiver filters on these exact action and extra strings, so broadcasts from the service
     * must use them unchanged.
     */
    protected final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    protected final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    protected final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    protected final static String ACTION_GATT_TRY_RECONNECT = "com.example.bluetooth.le.ACTION_GATT_TRY_RECONNECT";
    protected final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    protected final static String EXTRA_UUID = "com.example.bluetooth.le.EXTRA_UUID";
    protected final static String EXTRA_ADDRESS = "com.example.bluetooth.le.EXTRA_ADDRESS";

    // 蓝牙连接状态定义。
    protected final static int STATE_NONE = 0;
    /**
     * STATE_CONNECTING is posted by sequenceConnectDevice and on ACTION_GATT_CONNECTED but matches
     * no case in mHandler; only STATE_CONNECTED and STATE_FAIL change anything.
     */
    protected final static int STATE_CONNECTING = 2;
    protected final static int STATE_CONNECTED = 3;
    protected final static int STATE_FAIL = 4;

    /**
     * Codes for the what field of mHandler messages.
     */
    protected final static int MESSAGE_STATE_CHANGE = 1;
    protected final static int MESSAGE_READ = 2;
    protected final static int MESSAGE_WRITE = 3;

    /**
     * Firmware generations; -1 means none has been decided yet, and firmwareVersion starts there.
     */
    public final static int BT_INSOLE_VERSION_X = -1;
    public final static int BT_INSOLE_VERSION_1 = 0;
    public final static int BT_INSOLE_VERSION_2 = 1;
    public final static int BT_INSOLE_VERSION_3 = 2;

    /**
     * These advertised names decide side and version: the Insole pair is version 1, the WeChat
     * pair version 2, and a single name covers both sides of version 3.
     */
    private final static String BT_INSOLE_LEFT_NAME = "InsoleLeft";
    private final static String BT_INSOLE_RIGHT_NAME = "InsoleRight";
    private final static String BT_INSOLE_LEFT_NAME1 = "WeChatLeft";
    private final static String BT_INSOLE_RIGHT_NAME1 = "WeChatRight";
    private final static String BT_INSOLE_V3_NAME = "InsoleV3";    //版本3

    /**
     * Set from the last device accepted into a slot. It picks the connect routine in stopScan and
     * on reconnect, the write and notify form in the worker, and which unit receives mHandler
     * messages.
     */
    protected int firmwareVersion = BT_INSOLE_VERSION_X;

    /**
     * Supplied by setBLEAdapter; startScan's runnable returns early without it, while scanDevice
     * and stopScan use it directly.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * True from scanDevice until stopScan; addDevice drops results while it is false.
     */
    private static boolean mScanning;
    private String TAG = "InsoleManager";
    /**
     * Set by onCreate and cleared by onDestroy; both handlers discard messages while it is false.
     */
    protected boolean liveFlag = false;

    /**
     * Lazy singleton: only the first call's context is kept, and later arguments are ignored.
     */
    public static InsoleManager getInstance(ContextWrapper cw) {
        if (instance == null)
            instance = new InsoleManager(cw);
        return instance;
    }
    private static InsoleManager instance;

    /**
     * Sets nothing, so an instance made this way relies on the static context, slots and service
     * set up through getInstance.
     */
    protected InsoleManager() {
    }

    /**
     * Loads any locked addresses so that scan filtering in createDeviceModel and addDevice applies
     * from the first scan.
     */
    private InsoleManager(Context c) {
        cw = c;
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        lockedLeftValue = preferences.getString(kLockedLeftKey,null);
        lockedRightValue = preferences.getString(kLockedRightKey,null);
    }

    /**
     * Builds the InsoleObject on the first call with the static context and the singleton, which
     * is not necessarily this instance.
     */
    public InsoleObject getInsole(){
        Log.d(TAG, "getInsole");
        if(insoleObject == null) {
            Log.d(TAG, "getInsole NEW");
            insoleObject = new InsoleObject(cw,instance);
        }
        return insoleObject;
    }

    /**
     * mHandler calls this for every message to choose where the message goes.
     */
    public int firmwareVersion(){
        Log.d(TAG, "firmwareVersion: ***********"+firmwareVersion+"**************");
        return firmwareVersion;
    }

    /**
     * Preference file and keys for the locked left and right addresses; the static copies below
     * cache them and are refreshed by isLockDevice and ExchangeLockDevice.
     */
    private final String kPreferenceName = "InsoleLockPreferenceName";
    private final String kLockedLeftKey = "kLockedLeftKey";
    private final String kLockedRightKey = "kLockedRightKey";
    private static String lockedLeftValue;
    private static String lockedRightValue;

    /**
     * commit writes synchronously, so an isLockDevice call made right after already finds both
     * keys gone.
     */
    public void unLockDevice() {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(kLockedLeftKey);
        editor.remove(kLockedRightKey);
        editor.commit();
        lockedLeftValue = null;
        lockedRightValue = null;
    }

    /**
     * Fills only missing addresses from the current slots and saves only when both are known. With
     * left already locked and a right slot present, right is taken from that slot and both keys
     * are written; with one side known, the address stays cached in memory but nothing is saved.
     */
    public void lockDevice() {
        if (lockedLeftValue == null && btDevLeft != null)
            lockedLeftValue = btDevLeft.device.getAddress();
        if (lockedRightValue == null && btDevRight != null)
            lockedRightValue = btDevRight.device.getAddress();

        if(lockedLeftValue != null && lockedRightValue != null) {
            SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(kLockedLeftKey,lockedLeftValue);
            editor.putString(kLockedRightKey,lockedRightValue);
            editor.commit();
        }
    }

    /**
     * Reloads from preferences, swaps the two addresses and saves them, so the device stored as
     * left is then accepted as right. Returns false and saves nothing when either key is missing.
     */
    public boolean ExchangeLockDevice(){
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        lockedLeftValue = preferences.getString(kLockedLeftKey,null);
        lockedRightValue = preferences.getString(kLockedRightKey,null);

        if(lockedLeftValue != null && lockedRightValue != null){
            String temp;
            temp = lockedLeftValue;
            lockedLeftValue = lockedRightValue;
            lockedRightValue = temp;
            SharedPreferences preferences2 = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences2.edit();
            editor.putString(kLockedLeftKey,lockedLeftValue);
            editor.putString(kLockedRightKey,lockedRightValue);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also refreshes the cached addresses as a side effect, which createDeviceModel and addDevice
     * rely on before comparing addresses; true only when both keys exist.
     */
    public boolean isLockDevice() {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        lockedLeftValue = preferences.getString(kLockedLeftKey,null);
        lockedRightValue = preferences.getString(kLockedRightKey,null);

        if (preferences.contains(kLockedLeftKey) && preferences.contains(kLockedRightKey))
            return true;
        else
            return false;
    }

    /**
     * Decides by name only: true for the version 1 and version 2 left names, false for any other
     * name, including the version 3 name.
     */
    public boolean isLeftDevice(BtDev bdev) {

        ActivityCompat.checkSelfPermission(cw, Manifest.permission.BLUETOOTH_CONNECT);
        if(BT_INSOLE_LEFT_NAME1.equals(bdev.device.getName())) {
            return true;
        }
        if (BT_INSOLE_LEFT_NAME.equals(bdev.device.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Asks the system for the connection state rather than reading the connected flags. With
     * connectAll both sides must be present and connected; otherwise either side is enough.
     */
    public boolean isConnectDevice(boolean connectAll) {
        boolean connected = false;
        if (connectAll) {
            if ((btDevLeft != null && isBleConnected(btDevLeft.device))
            && (btDevRight != null && isBleConnected(btDevRight.device)))
                connected = true;
        } else {
            if (btDevLeft != null && isBleConnected(btDevLeft.device))
                connected = true;
            if (btDevRight != null && isBleConnected(btDevRight.device))
                connected = true;
        }

        return connected;
    }

    /**
     * Uses the connected flags and returns false whenever connectAll is false. With both slots
     * filled, both flags must be set; with one slot null, the other slot's flag alone decides, so
     * left null and right connected gives true.
     */
    public boolean isConnectDeviceEx(boolean connectAll) {
        boolean leftConnected = false;
        boolean rightConnected = false;

        if(connectAll){
            if (btDevLeft != null && btDevRight != null) {
                if(btDevLeft.connected == true && btDevRight.connected == true) {
                    leftConnected = true;
                    rightConnected = true;
                } else {
                    rightConnected = false;
                }
            } else {
                if (btDevLeft == null && (btDevRight != null && btDevRight.connected)) {
                    rightConnected = true;
                }

                if (btDevRight == null && (btDevLeft != null && btDevLeft.connected))
                    leftConnected = true;
            }
        }

        return leftConnected | rightConnected;
    }

    /**
     * Cancels the pending 10 s connect timeout, if any, so onConnectTimerOut is not reported.
     */
    protected void resetConnectWaitTimer() {
        Log.d(TAG,"resetConnectWaitTimer");
        if (this.connectDevRunnable != null) {
            mHandler.removeCallbacks(this.connectDevRunnable);
            this.connectDevRunnable = null;
        }
    }

    /**
     * Version 1 connect routine: left starts at once and right 2 s later, or right at once when
     * left needs nothing. Each start re-arms the 10 s timeout, so with both sides the deadline
     * ends up 12 s after the left start unless a STATE_CONNECTED clears it.
     */
    private void sequenceConnectDevice() {
        Log.d(TAG, "begin sequenceConnectDevice");
        boolean leftStarted = false;
        if (btDevLeft != null && btDevLeft.connected == false) {
            Log.d(TAG, "begin to connect left");
            setState(STATE_CONNECTING, LEFT);
            startConnect(btDevLeft);
            createOldVersionConnectedTimer();
            leftStarted = true;
        }
        if (btDevRight != null && btDevRight.connected == false) {
            if (leftStarted==true)
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Log.d(TAG, "begin to connect right");
                        setState(STATE_CONNECTING, RIGHT);
                        startConnect(btDevRight);
                        createOldVersionConnectedTimer();
                    }
                }, 2000);
            else {
                Log.d(TAG, "begin to connect right");
                setState(STATE_CONNECTING, RIGHT);
                startConnect(btDevRight);
                createOldVersionConnectedTimer();
            }
        }
    }

    /**
     * The single pending timeout; createOldVersionConnectedTimer replaces it and
     * resetConnectWaitTimer cancels it.
     */
    protected Runnable connectDevRunnable;

    /**
     * Replaces any pending timeout with a new 10 s one; if no STATE_CONNECTED or reset comes
     * first, the listener gets onConnectTimerOut.
     */
    private void createOldVersionConnectedTimer() {
        resetConnectWaitTimer();
        connectDevRunnable = new Runnable() {
            public void run() {
                Log.d(TAG, "super time connect device");
                if (listener != null)
                    listener.onConnectTimerOut();
            }
        };
        mHandler.postDelayed(connectDevRunnable, 10000);
    }

    public void setListener(InsoleOperListener l) {
        listener = l;
    }

    /**
     * Must be called before startScan, since scanning and stopping both go through this adapter.
     */
    public void setBLEAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    /**
     * Quits the worker looper first so queued GATT requests stop, clears liveFlag so mHandler
     * discards messages, then disconnects and unbinds; disconnect broadcasts arriving before the
     * receiver is unregistered reach a handler that drops them.
     */
    public void onDestroy() {
        if(mChildListHandler != null && mChildListHandler.getLooper() != null) {
            mChildListHandler.getLooper().quit();
        }
        liveFlag = false;
        stopConnect();
        bleServerDeinit();
    }

    /**
     * liveFlag goes true before anything else, since both handlers drop messages while it is
     * false. Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected
     * runs, and worker messages sent earlier are logged and dropped.
     */
    public void onCreate() {
        liveFlag = true;

        //Gatt service 初始化
        bleServerInit();

        WorkspaceThread workspace = new WorkspaceThread();
        workspace.start();
    }

    /**
     * Any result other than REQUEST_ENABLE_BT with RESULT_OK, including results for other request
     * codes, reports a scan timeout and shows the not-enabled toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            if (listener != null)
                listener.onBtEnabled();

        } else {
            if (listener != null)
                listener.onScanTimerOut();
            Toast.makeText(cw, R.string.error_bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears both slots so a new scan starts empty; startScan's runnable calls it just before
     * scanning.
     */
    private void resetDeviceModel() {
        if (btDevLeft != null) {
            btDevLeft.device = null;
            btDevLeft.gatt = null;
        }
        if (btDevRight != null) {
            btDevRight.device = null;
            btDevRight.gatt = null;
        }
        btDevLeft = null;
        btDevRight = null;
    }

    /**
     * Maps the advertised name to a version; a null device or an unknown name returns the current
     * firmwareVersion, so an unrecognised device never changes the decided version.
     */
    protected int getVersionDevice(BluetoothDevice device) {
        if(device == null)
            return this.firmwareVersion;
        Log.d("KestrelTest",device.getAddress()+" "+device.getName());
        if ( BT_INSOLE_LEFT_NAME.equals(device.getName())) {
            return BT_INSOLE_VERSION_1;
        } else if ( BT_INSOLE_RIGHT_NAME.equals(device.getName())) {
            return BT_INSOLE_VERSION_1;
        } else if ( BT_INSOLE_LEFT_NAME1.equals(device.getName())) {
            return BT_INSOLE_VERSION_2;
        } else if ( BT_INSOLE_RIGHT_NAME1.equals(device.getName())) {
            return BT_INSOLE_VERSION_2;
        } else if ( BT_INSOLE_V3_NAME.equals(device.getName())) {
            return BT_INSOLE_VERSION_3;
        } else if ( isSpecialDevice(device)) {
            return BT_INSOLE_VERSION_3;
        }

        return this.firmwareVersion;
    }

    /**
     * True when the device's version differs from that of either filled slot; a left slot with a
     * version 1 name and a version 2 device seen next gives true. Empty slots give false.
     */
    protected Boolean isDiffrentVersionDevice(BluetoothDevice device) {
        if (btDevLeft != null) {
            if (getVersionDevice(btDevLeft.device) != getVersionDevice(device))
                return true;
        }
        if (btDevRight != null) {
            if (getVersionDevice(btDevRight.device) != getVersionDevice(device))
                return true;
        }

        return false;
    }

    /**
     * Fresh unconnected record; gatt stays null until startConnect.
     */
    private BtDev newBtDev(BluetoothDevice dev, int rssi) {

        BtDev btDev = new BtDev();
        btDev.device = dev;
        btDev.rssi = rssi;
        btDev.gatt = null;
        btDev.connected = false;
        btDev.temperature = 0;
        return btDev;
    }

    /**
     * Decides whether a scanned insole fills a slot. With a locked pair, only the stored addresses
     * are accepted, and the scan stops and connects once both slots are filled. Without one, the
     * first device per side is taken and repeats of the same device are ignored. A device of
     * another version, or a second device for an occupied side, stops the scan without connecting
     * and reports onSearchMultiDevice.
     */
    protected void createDeviceModel(BluetoothDevice dev, int rssi, Boolean isLeftInsole) {

        if (isLockDevice() == true) {
            //若已经锁定鞋垫，则不需要进行搜索所有鞋垫
            if(btDevLeft != null && btDevRight != null)
                return;

            if (isLeftInsole == true && btDevLeft == null) {
                if (lockedLeftValue.equals(dev.getAddress())) {
                    createFirmwareVersion(dev);
                    btDevLeft = newBtDev(dev, rssi);
                }
            }

            if (isLeftInsole == false && btDevRight == null) {
                if (lockedRightValue.equals(dev.getAddress())) {
                    createFirmwareVersion(dev);
                    btDevRight = newBtDev(dev, rssi);
                }
            }
            if (btDevLeft != null && btDevRight != null) {
                // The count is fixed at 2 because this branch runs only with both locked sides
                // present.
                String msg = String.format(cw.getString(R.string.toast_found_n_devices), 2);
                Toast.makeText(cw, msg, Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onConnectingProgressUpdate();
                //用户已经找到鞋垫，无需继续搜索
                stopScan(true);
            }
        } else {
            // Checked before filling, so the two slots never hold different generations; the scan
            // stops without connecting.
            if (isDiffrentVersionDevice(dev)){
                Log.d(TAG, "scan different version insole");
                stopScan(false);
                if(listener != null)
                    listener.onSearchMultiDevice();
                return;
            }

            if (btDevLeft == null && isLeftInsole == true) {
                createFirmwareVersion(dev);
                btDevLeft = newBtDev(dev, rssi);
            } else if (btDevRight == null && isLeftInsole == false) {
                createFirmwareVersion(dev);
                btDevRight = newBtDev(dev, rssi);
            }
            else if (isLeftInsole == true && btDevLeft.device.equals(dev)) {
                //do not consider left insole
            }
            else if (isLeftInsole == false && btDevRight.device.equals(dev)) {
                //do not consider right insole
            }
            else {
                // Reached when a side is already held by a different device, that is, more than
                // one device per side is in range.
                Log.d(TAG, "scan more insoles");
                stopScan(false);
                if(listener != null)
                    listener.onSearchMultiDevice();
                return;
            }
        }
    }

    /**
     * The version follows the device just accepted and overwrites any earlier value.
     */
    private void createFirmwareVersion(BluetoothDevice dev) {
        int version = getVersionDevice(dev);
        this.firmwareVersion = version;
    }

    /**
     * 添加Device
     **/
    private void addDevice(final BluetoothDevice device, final int rssi,
                           byte[] scanRecord) {
        // Default side; version 3 names do not tell the side, so for them it is decided below.
        boolean isLeftInsole = true;
        String deviceName = device.getName();
        String deviceAddres = device.getAddress();

        // Results already queued on the UI thread when stopScan ran are dropped here.
        if (mScanning==false)
            return;

        if (BT_INSOLE_LEFT_NAME.equals(deviceName)) {
            createDeviceModel(device, rssi, true);
        } else if (BT_INSOLE_RIGHT_NAME.equals(deviceName)) {
            createDeviceModel(device, rssi, false);
        } else if (BT_INSOLE_LEFT_NAME1.equals(deviceName)) {
            createDeviceModel(device, rssi, true);
        } else if (BT_INSOLE_RIGHT_NAME1.equals(deviceName)) {
            createDeviceModel(device, rssi, false);
        }
        else if (BT_INSOLE_V3_NAME.equals(deviceName) || isSpecialDevice(device)) {
            // Version 3 side: with a lock, the device matching the locked left address is left and
            // any other is right; without one, the first device seen becomes left and any
            // different device becomes right. With A seen and then B, A is left, B is right, and A
            // seen again stays left.
            if (isLockDevice() == true) {
                if(lockedLeftValue.equals(deviceAddres))
                    isLeftInsole = true;
                else
                    isLeftInsole = false;
            } else {
                if (btDevLeft != null && !btDevLeft.device.equals(device)) {
                    isLeftInsole = false;
                }
            }
            createDeviceModel(device, rssi, isLeftInsole);
        }
    }

    /**
     * Catches unnamed devices: true only when the name is null, the address is longer than 9
     * characters, and its first 8 characters, the first three octets, match the fixed prefix
     * ignoring case. Such devices are treated as version 3.
     */
    protected boolean isSpecialDevice(BluetoothDevice device){

        if (device == null) {
            return false;
        }

        String name = device.getName();
        String deviceAddres = device.getAddress();
        if (name == null && deviceAddres != null && deviceAddres.length()>9){
            String macString = deviceAddres.substring(0, 8);
            if (macString.equalsIgnoreCase("80:EA:CA")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Carried in msg.obj to the worker; writeData is used only for writes and notifyFlag only for
     * notify changes.
     */
    private final class BTParam {
        BtDev bd;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic character;
        byte[] writeData;
        boolean notifyFlag;
    }

    /**
     * Cancels the connect timeout and, after 1 s, clears both slots and starts scanning; if
     * Bluetooth is off the listener gets onBtToEnable and then onScanTimerOut instead.
     */
    public void startScan() {
        Log.d(TAG, "start scan by ui");
        resetConnectWaitTimer();
        // Stored in the shared runnable field, which scanDevice then reuses for its own timeout.
        runnable = new Runnable() {
            public void run() {
                Log.d(TAG, "start scan postDelay  by ui");
                resetDeviceModel();
                if (mBluetoothAdapter == null) {
                    Log.d(TAG, "waring startScan  no mBluetoothAdapter");
                    return;
                }

                if (mBluetoothAdapter.isEnabled() == false) {
                    if (mBluetoothAdapter.isEnabled() != true)
                        if (listener != null)
                            listener.onBtToEnable();
                    Log.d(TAG, "start scan postDelay  by ui mBluetoothAdapter.isEnabled");
                    if (listener != null)
                        listener.onScanTimerOut();
                } else {
                    Log.d(TAG, "start scan postDelay  by ui scan");
                    scanDevice();
                }
            }
        };
        mHandler.postDelayed(runnable, 1000);
    }
    /**
     * Holds whichever delayed step is pending, first the scan start and then the scan timeout, so
     * stopScan can cancel it.
     */
    Runnable runnable=null;
    /**
     * Message code with no action beyond the pause that every worker message gets.
     */
    private static final int CHILD_MSG_EXIT = 0;

    /**
     * Background looper thread running mChildListHandler; it handles one message at a time and
     * sleeps 300 ms after each, so GATT requests reach the service one after another rather than
     * overlapping.
     */
    private class WorkspaceThread extends Thread {
        public void run() {
            Looper.prepare();

            mChildListHandler=new Handler()
            {
                public void handleMessage(Message msg)
                {
                    Log.d("WorkspaceThread mChildListHandler", "Receive msg:"
                            + msg.what);
                    if(liveFlag == false) {
                        Log.d(TAG,"removeCallbacksAndMessages");
                        mChildListHandler.removeCallbacksAndMessages(null);
                        return;
                    }
                    // Messages sent before the service binds, or after it disconnects, are
                    // dropped, not retried.
                    if(mBluetoothLeService == null){
                        Log.e(TAG, "WorkspaceThread error: mBluetoothLeService=null");
                        return;
                    }
                    switch (msg.what)
                    {
                        case CHILD_MSG_EXIT:
                            break;
                        case CHILD_MSG_READ:
                            Log.d(TAG, "CHILD_MSG_READ");
                            BTParam readParam=(BTParam)msg.obj;
                            mBluetoothLeService.readCharacteristic(readParam.gatt, readParam.character);
                            break;
                        case CHILD_MSG_WRITE:
                            Log.d(TAG, "CHILD_MSG_WRITE: ");
                            BTParam writeParam=(BTParam)msg.obj;
                            // A null side record skips the write.
                            if (writeParam.bd == null)
                                break;
                            Log.d(TAG, "CHILD_MSG_WRITE: firmwareVersion:"+firmwareVersion);
                            if(firmwareVersion == BT_INSOLE_VERSION_3){ //版本3写入
                                // Version 3 sends the whole buffer in one write.
                                mBluetoothLeService.WriteValue(writeParam.gatt, writeParam.character, writeParam.writeData);
                                try {
                                    Thread.sleep(300);
                                }catch(InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            } else if (firmwareVersion == BT_INSOLE_VERSION_2){//版本2写入,20个字节一写
                                // Version 2 splits the buffer into chunks of at most 20 bytes with
                                // 300 ms between chunks, so 45 bytes go as 20, 20 and 5. An empty
                                // buffer still makes one zero-byte write, since the loop body runs
                                // once.
                                byte [] buffer = writeParam.writeData;
                                int bufferlen = buffer.length;
                                int count = 0;
                                do {
                                    int len = 20;

                                    if(bufferlen - count < 20) len = bufferlen - count;
                                    byte [] buf =new byte[len];
                                    System.arraycopy(buffer, count, buf, 0, len);
                                    count += len;

                                    mBluetoothLeService.WriteValue(writeParam.gatt, writeParam.character, buf);

                                    if(count < bufferlen)
                                        try {
                                            Thread.sleep(300);
                                        }catch(InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }

                                }while(count < bufferlen);

                            } else if(firmwareVersion == BT_INSOLE_VERSION_1){
                                // Version 1 encodes only the first byte of writeData, with the
                                // side's last read temperature, into a 4-byte code and writes it
                                // one byte at a time, 300 ms apart.
                                byte [] buffer = getTemperatureCode(writeParam.bd.temperature,writeParam.writeData[0]);
                                int len = buffer.length;
                                for(int i = 0; i < len;i++) {
                                    byte [] buf = {buffer[i]};
                                    mBluetoothLeService.WriteValue(writeParam.gatt, writeParam.character, buf);

                                    try {
                                        Thread.sleep(300);
                                    }catch(InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        case CHILD_MSG_NOTIFY:
                            BTParam notifyParam=(BTParam)msg.obj;
                            if (notifyParam == null){
                                Log.d(TAG, "**** error CHILD_MSG_NOTIFY msg.obj = null");
                                break;
                            }
                            // Version 2 uses indications and versions 1 and 3 notifications; with
                            // the version still undecided, nothing is changed.
                            if(firmwareVersion == BT_INSOLE_VERSION_3){
                                mBluetoothLeService.setCharacteristicNotification(notifyParam.gatt, notifyParam.character, notifyParam.notifyFlag);
                            } else if(firmwareVersion == BT_INSOLE_VERSION_2) {
                                mBluetoothLeService.setCharacteristicIndicate(notifyParam.gatt, notifyParam.character, notifyParam.notifyFlag);
                            } else if(firmwareVersion == BT_INSOLE_VERSION_1) {
                                mBluetoothLeService.setCharacteristicNotification(notifyParam.gatt, notifyParam.character, notifyParam.notifyFlag);
                            }
                            break;
                    }
                    // This pause follows every message, including exit and skipped ones, and sets
                    // the minimum spacing between requests.
                    try {
                        Thread.sleep(300);
                    }catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * Packs the arguments into a BTParam and queues it for the worker; requests run in the order
     * they are sent.
     */
    protected void sendChildMsg(int what, BtDev btDev, BluetoothGatt gatt, BluetoothGattCharacteristic character, byte[] writeData, boolean notify) {
        BTParam bp = new BTParam();
        bp.bd = btDev;
        bp.gatt = gatt;
        bp.character = character;
        bp.writeData = writeData;
        bp.notifyFlag = notify;

        Message msg = mChildListHandler.obtainMessage();
        msg.what = what;
        msg.obj = bp;

        mChildListHandler.sendMessage(msg);

    }
    /**
     * After SCAN_PERIOD (8 s) the found devices are counted. None gives a scan timeout. Any device
     * already bonded stops without connecting. Otherwise connection
     * starts.
     */
    private void scanDevice() {
        // Cancels the pending start runnable, normally the one now running, before the field is
        // reused for the timeout.
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
            runnable = null;
        }

        runnable = new Runnable() {
            public void run() {
                Log.d(TAG, "scanDevice postDelayed");
                int count = 0;
                if (btDevLeft != null)
                    count++;
                if (btDevRight != null)
                    count++;
                String msg = String.format(cw.getString(R.string.toast_found_n_devices), count);
                Toast.makeText(cw, msg, Toast.LENGTH_SHORT).show();

                if (btDevLeft == null && btDevRight == null) {
                    stopScan(false);
                    if (listener != null)
                        listener.onScanTimerOut();
                } else {
                    ActivityCompat.checkSelfPermission(cw, Manifest.permission.BLUETOOTH_CONNECT);
                    if((btDevLeft != null && btDevLeft.device.getBondState() == BluetoothDevice.BOND_BONDED) ||
                            (btDevRight != null && btDevRight.device.getBondState() == BluetoothDevice.BOND_BONDED)) {
                        stopScan(false);
                        if (listener != null)
                            listener.onCheckDeviceBonded();

                    } else {
                        if (listener != null)
                            listener.onConnectingProgressUpdate();
                        //达到既定的搜索设备个数，停止搜索
                        stopScan(true);
                    }
                }
            }

        };
        // The timeout is armed and mScanning set before the scan starts, so addDevice does not
        // drop the first results.
        mHandler.postDelayed(runnable, SCAN_PERIOD);
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        Log.d(TAG, "start scanDevice");
    }

    // Device scan callback.
    final private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Scan results are moved to the UI thread through the Activity held in cw, so addDevice
        // and the slots it writes are touched only from that thread.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            ((Activity) cw).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, rssi, scanRecord);
                }
            });
        }
    };



    /**
     * mScanning is cleared first so queued results are ignored, then the scan and its timeout
     * stop; with needConnect the version's own connect routine runs, and with the version still -1
     * no connection starts.
     */
    private void stopScan(boolean needConnect) {
        Log.d(TAG,"stop scan "+needConnect);
        mScanning = false;

        ActivityCompat.checkSelfPermission(cw, Manifest.permission.BLUETOOTH_SCAN);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
            runnable = null;
        }
        if (needConnect == true) {
            if(firmwareVersion == BT_INSOLE_VERSION_3)
                V3InsoleUnit.getInstance().sequenceConnectDeviceEx(false, 0);
            else if(firmwareVersion == BT_INSOLE_VERSION_2)
                WeChatInsoleUnit.getInstance().sequenceConnectDeviceEx();
            else if(firmwareVersion == BT_INSOLE_VERSION_1)
                this.sequenceConnectDevice();
        }
    }

    /**
     * Stores the gatt returned by the service's connect; a null gatt is only logged, and the
     * record stays unconnected until the service broadcasts a change.
     */
    protected void startConnect(BtDev btDev) {
        if(btDev == null) {
            return;
        }
        if (mBluetoothLeService != null && btDev.device != null) {
            btDev.gatt = mBluetoothLeService.connect(btDev.device.getAddress());
            Log.i(TAG, "Connect device ="+btDev.device.getAddress());
            if (btDev.gatt == null) {
                Log.e(TAG, "startConnect Connect failed!!!");
            }
        } else {
            Log.i(TAG, "startConnect:  null");
            if (mBluetoothLeService == null) {
                Log.d(TAG, "mBluetoothLeService == null");
            }
            if (btDev.device == null) {
                Log.d(TAG, "deviceParam.device == null");
            }
        }
    }

    //stop connect
    public void stopConnect() {
        // A side the system reports connected is asked to disconnect and keeps its slot until the
        // disconnect broadcast clears it through STATE_FAIL; any other side is cleared at once.
        // Exceptions are printed and swallowed so onDestroy can carry on.
        try {
            if (mBluetoothLeService != null && btDevLeft != null && isBleConnected(btDevLeft.device)) {
                Log.d(TAG, "stop connect left");
                mBluetoothLeService.disconnect(btDevLeft.gatt);
            } else {
                Log.d(TAG, "******** stopConnect:  mBluetoothLeService or left  btdev = null");
                if (btDevLeft != null) {
                    btDevLeft.connected = false;
                    btDevLeft.device = null;
                    btDevLeft.gatt = null;
                    btDevLeft = null;
                }
            }
            if (mBluetoothLeService != null && btDevRight != null && isBleConnected(btDevRight.device)) {
                Log.d(TAG, "stop connect right");
                mBluetoothLeService.disconnect(btDevRight.gatt);
            } else {
                Log.d(TAG, "********* stopConnect:  mBluetoothLeService or right btdev = null");
                if (btDevRight != null) {
                    btDevRight.connected = false;
                    btDevRight.device = null;
                    btDevRight.gatt = null;
                    btDevRight = null;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Reads the system connection state for the device under the GATT_SERVER profile; false when
     * the Bluetooth system service is unavailable.
     */
    private boolean isBleConnected(BluetoothDevice ble){
        boolean ret = false;

        BluetoothManager bluetoothManager = (BluetoothManager)cw.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null)
            return false;
        ActivityCompat.checkSelfPermission(cw, Manifest.permission.BLUETOOTH_CONNECT);

        int state = bluetoothManager.getConnectionState(ble, BluetoothProfile.GATT_SERVER);
        if(state == BluetoothProfile.STATE_CONNECTED) {
            ret = true;
        }

        return ret;
    }

    /**
     * Posts arg1 as the state and arg2 as the side to mHandler, so the change is handled on that
     * thread after earlier messages.
     */
    protected synchronized void setState(int state, int lr) {
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, lr).sendToTarget();
    }

    /**
     * Empty here; protected so a subclass can act on the address of a side that finished
     * connecting.
     */
    protected void syncCloudMac(String macAddr) {

    }

    /**
     * Empty here and not called in this class.
     */
    protected void syncNewDeviceInfo(String msg1) {

    }

    /**
     * Keeps the bound service in the static field; a failed initialize is logged, but the service
     * stays set.
     */
    private class BleServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "mServiceConnection : onServiceConnected");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            Log.d(TAG, "mBluetoothLeService is okay");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG,"onServiceDisconnected");
            // With the field null, the worker drops requests and startConnect skips connecting.
            mBluetoothLeService = null;
        }
    }

    /**
     * Registers all five actions the receiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_GATT_TRY_RECONNECT);
        return intentFilter;
    }

    private final ServiceConnection mServiceConnection = new BleServiceConnection();
    /**
     * Turns service broadcasts into mHandler messages: a GATT connect becomes STATE_CONNECTING, a
     * disconnect STATE_FAIL, and service discovery STATE_CONNECTED, so a side counts as connected
     * only after discovery.
     */
    final private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mGattUpdateReceiver: Get action");

            String action = intent.getAction();
            String deviceAddress = intent.getStringExtra(EXTRA_ADDRESS);
            int LR;
            // The address picks the side; 0 is used when neither slot holds it.
            if (btDevLeft != null && btDevLeft.device.getAddress().equals(deviceAddress))
                LR = LEFT;
            else if (btDevRight != null && btDevRight.device.getAddress().equals(deviceAddress))
                LR = RIGHT;
            else
                LR = 0;

            if (ACTION_GATT_CONNECTED.equals(action)) {
                Log.i(TAG, "Only gatt, just wait");
                setState(STATE_CONNECTING, LR);


            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                setState(STATE_FAIL, LR);


            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                setState(STATE_CONNECTED, LR);


            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                Log.d(TAG, "ACTION_DATA_AVAILABLE");
                byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
                String uuid = intent.getStringExtra(EXTRA_UUID);
                if (data == null || uuid == null) {
                    Log.e(TAG, "ACTION_DATA_AVAILABLE, data or uuid id error");
                    return;
                }
                // Unmatched UUIDs keep code 0 and still reach mHandler, which acts only on the
                // codes it checks.
                int characteristic = 0;  // 0, none
                if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb"))    // 电量
                    characteristic = BATTERY;
                else if (uuid.equals("1f1e1d1c-1b1a-1918-1716-151413121110"))
                    characteristic = TEMPERATURE_SET;
                else if (uuid.equals("2f2e2d2c-2b2a-2928-2726-252423222120"))
                    characteristic = TEMPERATURE_GET;
                else if (uuid.equals(GattUtils.UUID_V3_TEMPERATURE))
                    characteristic = V3_TEMPERATURE;
                else if (uuid.equals(GattUtils.UUID_V3_VERSION))
                    characteristic = V3_VERSION;
                else if (uuid.equals(GattUtils.UUID_V3_SECONDS))
                    characteristic = V3_SECONDS;
                mHandler.obtainMessage(MESSAGE_READ, characteristic, LR, data).sendToTarget();
                Log.d(TAG, "mGattUpdateReceiver: send message MESSAGE_READ");
            } else if (ACTION_GATT_TRY_RECONNECT.equals(action)) {
                // Reconnect goes through the same version-specific routine as stopScan; version 3
                // also receives the side that asked.
                Log.d(TAG, "ACTION_GATT_TRY_RECONNECT" + LR);
                if(firmwareVersion == BT_INSOLE_VERSION_3)
                    V3InsoleUnit.getInstance().sequenceConnectDeviceEx(true, LR);
                else if (firmwareVersion == BT_INSOLE_VERSION_2)
                    WeChatInsoleUnit.getInstance().sequenceConnectDeviceEx();
                else if(firmwareVersion == BT_INSOLE_VERSION_1)
                    sequenceConnectDevice();
            }
        }
    };

        /**
         * Binds the service and registers the receiver; on API 33 and above the not-exported flag
         * keeps broadcasts from other apps out.
         */
        void bleServerInit() {
            Log.d(TAG, "bleServerInit");
            Intent gattServiceIntent = new Intent(cw, BluetoothLeService.class);

            cw.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                cw.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            else
                cw.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        /**
         * Only the low 8 bits of the value are sent, so 300 becomes 44. Each connected side gets
         * its own queued write, which the worker then encodes or sends by version.
         */
        public void writeTemprature(int temprature) {
            // 写入前端左右脚温度
            byte buffer[] = {(byte) temprature};


            if (btDevLeft != null && btDevLeft.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100"), UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110")), buffer, false);
            }
            if (btDevRight != null && btDevRight.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100"), UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110")), buffer, false);
            }
        }

        /**
         * Queues the buffer for each connected side on the write characteristic that GattUtils
         * names for the WeChat service; with version 2 firmware the worker sends it in 20-byte
         * chunks.
         */
        void writeData(byte [] buffer) {
            if (btDevLeft != null && btDevLeft.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, GattUtils.WECHAT_INSOLE_SERVICE_ID, GattUtils.WECHAT_INSOLE_W_ID), buffer, false);
            }
            if (btDevRight != null && btDevRight.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, GattUtils.WECHAT_INSOLE_SERVICE_ID, GattUtils.WECHAT_INSOLE_W_ID), buffer, false);
            }
        }

        /**
         * Undoes bleServerInit; exceptions such as a receiver that was never registered are
         * printed and ignored.
         */
        void bleServerDeinit() {
            try {
                cw.unregisterReceiver(mGattUpdateReceiver);
                cw.unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //生成写入温度的编码数据
        private byte[] getTemperatureCode(byte data, byte temprature) {
            // Builds 0xaa, the stored temperature byte, that byte XOR the new value, and that XOR
            // combined again with the stored byte XOR 0xaa. A stored 0x10 and a new 0x20 give aa
            // 10 30 8a: 0x10^0x20 = 0x30, 0x10^0xaa = 0xba, and 0x30^0xba = 0x8a.
            byte[] newData = new byte[4];
            newData[0] = (byte) 0xaa;
            newData[1] = data;
            newData[2] = (byte) (data ^ temprature);
            data ^= 0xaa;
            newData[3] = (byte) (newData[2] ^ data);
            return newData;
        }

}
