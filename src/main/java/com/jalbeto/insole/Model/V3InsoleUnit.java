/*
 * Handles connection-state and read messages for a left and a right Bluetooth LE insole and sends
 * one-byte writes to them, using the device entries, listener and sendChildMsg queue it inherits
 * from InsoleManager. On connection it queues reads and notification requests for battery,
 * temperature and seconds, plus a read of the version characteristic; a foot is flagged connected
 * only when that version read comes back. When both feet have answered their version reads the
 * ten-second connect timer started by sequenceConnectDeviceEx is cancelled, and when both have
 * answered or the other foot has no entry the stored mode, temperature and sensor state are passed
 * back to their setters. Losing a foot clears its entry and version flag and tells the listener
 * whether both feet are now gone. One shared instance is handed out through getInstance.
 */
package com.jalbeto.insole.Model;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalbeto.insole.GattUtils;

import java.util.UUID;

public class V3InsoleUnit extends InsoleManager {
    final String TAG = "V3InsoleUnit";
    /**
     * Created lazily by creatConnectedSuperTimer on the calling thread's Looper; while it is still
     * null, resetConnectWaitTimer does nothing.
     */
    Handler superHandler;
    private static V3InsoleUnit instance = null;
    /**
     * Set when this foot's version read arrives and cleared when the foot is lost; the other
     * foot's version handling checks it to decide whether the pair is complete.
     */
    private boolean leftVersionGet = false;
    private boolean rightVersionGet = false;
    /**
     * Builds the shared instance on first call and returns that same object afterwards, until
     * freeInstance clears it.
     */
    public static V3InsoleUnit getInstance() {
        if (instance == null) {
            instance = new V3InsoleUnit();
        }
        return instance;
    }
    /**
     * Only drops the static reference: the next getInstance call builds a fresh object with both
     * version flags false, while callers still holding the old object keep using it.
     */
    public void freeInstance() {
        Log.d(TAG, "V3InsoleUnit free instance");
        instance = null;
    }

    /**
     * Dispatches on msg.what; kinds other than state change, write and read match no case and are
     * ignored.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_STATE_CHANGE://连接状态
            {
                // arg1 carries the new state and arg2 the foot (LEFT or RIGHT); only the connected
                // and fail states are acted on.
                int state = msg.arg1;
                int LR = msg.arg2;
                switch (state) {
                    // Each characteristic is looked up through the foot's gatt, so btDevLeft or
                    // btDevRight must already hold a gatt when this state arrives; reads are
                    // queued before notifications.
                    case STATE_CONNECTED://蓝牙连接成功后部分回调在这里处理
                        Log.d(TAG, "Handler STATE_CONNECTED");
                        if (LR == LEFT) {         //左脚处理
                            Log.d(TAG, "STATE_CONNECTED action start");
                            // The CHILD_MSG_READ group queues four characteristics. The first is the
                            // standard Battery Service / Battery Level pair.
                            sendChildMsg(CHILD_MSG_READ, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")), null, false);
                            sendChildMsg(CHILD_MSG_READ, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_TEMPERATURE)), null, false);
                            sendChildMsg(CHILD_MSG_READ, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_SECONDS)), null, false);
                            sendChildMsg(CHILD_MSG_READ, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_VERSION)), null, false);

                            // The CHILD_MSG_NOTIFY group repeats only the first three characteristics, with
                            // the last flag true; the version characteristic is left out.
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")), null, true);
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_TEMPERATURE)), null, true);
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_SECONDS)), null, true);
                            Log.d(TAG, "STATE_CONNECTED action done");
                            // Runs after all requests for this foot are queued, passing on the
                            // connected device's address.
                            syncCloudMac(btDevLeft.device.getAddress());
                        } else if (LR == RIGHT) {
                            Log.d(TAG, "STATE_CONNECTED action start");
                            // Same requests as the left foot, in the same order, against the right
                            // device's gatt.
                            sendChildMsg(CHILD_MSG_READ, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")), null, false);
                            sendChildMsg(CHILD_MSG_READ, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_TEMPERATURE)), null, false);
                            sendChildMsg(CHILD_MSG_READ, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_SECONDS)), null, false);
                            sendChildMsg(CHILD_MSG_READ, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_VERSION)), null, false);

                            sendChildMsg(CHILD_MSG_NOTIFY, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")), null, true);
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_TEMPERATURE)), null, true);
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_SECONDS)), null, true);
                            Log.d(TAG, "STATE_CONNECTED action done");
                            syncCloudMac(btDevRight.device.getAddress());
                        }
                        break;
                    // Each foot is handled on its own; its entry is nulled, so later
                    // sequenceConnectDeviceEx calls skip it because they require a non-null entry.
                    case STATE_FAIL://断开后逻辑部分回调在这里处理
                    {
                        boolean isAllDisconnect = false;

                        if (LR == LEFT) {//左脚处理
                            if (btDevLeft != null) {
                                Log.d(TAG, "lose left btDevLeft not null");
                                // The fields are cleared on the object before the reference is
                                // dropped, so any other holder of the same object also sees it as
                                // disconnected and without gatt or device.
                                btDevLeft.connected = false;
                                btDevLeft.gatt = null;
                                btDevLeft.device = null;
                            } else {
                                Log.d(TAG, "lose left btDevLeft is null");
                            }
                            btDevLeft = null;
                            // True when the right entry is already gone. For example, losing the
                            // left after the right gives the listener (true, true); losing the
                            // left while the right is still held gives (true, false).
                            isAllDisconnect = btDevRight == null;
                            if (null != listener) {
                                listener.onLoseConnect(true, isAllDisconnect);
                            }
                            // Cleared so that a later right-foot version read does not count this
                            // foot as ready.
                            leftVersionGet = false;
                        } else if (LR == RIGHT) {//右脚处理
                            if (btDevRight != null) {
                                Log.d(TAG, "lose right btDevright not null");
                                btDevRight.connected = false;
                                btDevRight.device = null;
                                btDevRight.gatt = null;
                            } else {
                                Log.d(TAG, "lose right btDevRight is null");
                            }
                            btDevRight = null;
                            // Mirror of the left case: true only when the left entry is already
                            // null.
                            isAllDisconnect = btDevLeft == null;
                            if (null != listener) {
                                listener.onLoseConnect(false, isAllDisconnect);
                            }
                            rightVersionGet = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case MESSAGE_WRITE:
                // Only logged; reading writeBuf[0] requires obj to be a byte array of at least one
                // byte.
                byte[] writeBuf = (byte[]) msg.obj;
                Log.d(TAG, "writeBuf.length=" + writeBuf.length + " writeBuf[0]=" + writeBuf[0]);
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // Missing or empty data is dropped before any byte is read, so no listener call is
                // made for it.
                if (readBuf == null || readBuf.length == 0) {
                    Log.w(TAG, "WECHAT MESSAGE_READ data is null or length is 0");
                    break;
                }
                Log.i(TAG, "MESSAGE_READ: characteristic=" + msg.arg1 + " LR=" + msg.arg2 + " data=" + readBuf[0]);
                int characteristic = msg.arg1;
                int LR = msg.arg2;
                if (LR == LEFT) {//左脚处理
                    if (characteristic == BATTERY) { // battery
                        // Masking with 0xFF turns the signed byte into 0..255; for example, byte
                        // 0xC8 (-56) becomes 200.
                        int battery = readBuf[0] & 0xFF;
                        Log.d(TAG, "left battery = " + battery);
                        if (listener != null)
                            listener.onGetBattery(true, battery);
                    } else if (characteristic == V3_TEMPERATURE) { // temperature
                        // Same unsigned one-byte decoding as battery; any bytes after the first
                        // are ignored.
                        int temperature = (readBuf[0] & 0xFF);
                        Log.d(TAG, "V3_TEMPERATURE=" + temperature);
                        if (listener != null) {
                            listener.onRecTemperature(true, temperature);
                        }
                    }else if (characteristic == V3_VERSION) { // version
                        // The version value itself is only logged; the arrival of this read is
                        // what marks the foot connected.
                        int version = (readBuf[0] & 0xFF) ;
                        Log.d(TAG, "V3_Version=" + version);
                        btDevLeft.connected = true;
                        leftVersionGet = true;
                        // LRok becomes true only when the right entry exists, is flagged connected
                        // and has answered its own version read; only then is the connect timer
                        // cancelled.
                        boolean LRok = false;
                        if(null != btDevRight && btDevRight.connected) { //另一个脚已经连接了才是真正连接成功
                            if (rightVersionGet) {//必须有回应才算真正连接
                                LRok = true;
                                resetConnectWaitTimer();
                            }
                        }
                        /** set init status after complete connection */
                        if(LRok || btDevRight == null) {
                            // The settings come from the InsoleManager obtained through cw, which
                            // the cast requires to be a ContextWrapper.
                            InsoleObject insole = InsoleManager.getInstance((ContextWrapper) cw).getInsole();
                            insole.setMode(insole.getMode());
                            insole.setTemprature(insole.getTemprature());
                            insole.setIsSensorEnable(insole.isSensorEnable());
                        }
                        // Called on every left version read; the second argument tells the
                        // listener whether the pair is now complete.
                        if (listener != null) //连接消息在LRok为true情况下一定是连接成功了的
                            listener.onConnect(true, LRok);
                    }
                    else if (characteristic == V3_SECONDS) { // heating seconds
                        // Four bytes, least significant first, form the count, so readBuf must
                        // hold at least four bytes. Example: 10 0E 00 00 gives 16 + 14*256 = 3600.
                        // A top byte of 0x80 or more makes the int negative.
                        int seconds = (readBuf[0] & 0xFF) + ((readBuf[1] & 0xFF) << 8) + ((readBuf[2] & 0xFF) << 16) + ((readBuf[3] & 0xFF) << 24);
                        Log.d(TAG, "V3_Seconds=" + seconds);
                        if (listener != null) {
                            listener.onRecHeatSeconds(true, seconds);
                        }
                    }
                } else if (LR == RIGHT) {//右脚处理
                    // Mirrors the left branch, with false as the foot flag passed to the listener.
                    if (characteristic == BATTERY) { // battery
                        int battery = readBuf[0] & 0xFF;
                        Log.d(TAG, "left battery = " + battery);

                        if (listener != null)
                            listener.onGetBattery(false, battery);
                    }
                    else if (characteristic == V3_TEMPERATURE) { // temperature
                        int temperature = (readBuf[0] & 0xFF);
                        Log.d(TAG, "V3_TEMPERATURE=" + temperature);
                        if (listener != null) {
                            listener.onRecTemperature(false, temperature);
                        }
                    }
                    else if (characteristic == V3_VERSION) { // version
                        int version = (readBuf[0] & 0xFF) ;
                        Log.d(TAG, "V3_Version=" + version);
                        // Same rule as the left branch with the roles swapped: whichever foot
                        // answers its version read second finds the other's flag set, and that
                        // read sets LRok and cancels the timer.
                        btDevRight.connected = true;
                        rightVersionGet = true;
                        boolean LRok = false;

                        if(null != btDevLeft && btDevLeft.connected) {
                            if(leftVersionGet)
                            {   //必须有版本回应才算真正连接上
                                LRok = true;
                                resetConnectWaitTimer();
                            }
                        }
                        /** set init status after complete connection */
                        if(LRok || btDevLeft == null) {
                            InsoleObject insole = InsoleManager.getInstance((ContextWrapper) cw).getInsole();
                            insole.setMode(insole.getMode());
                            insole.setTemprature(insole.getTemprature());
                            insole.setIsSensorEnable(insole.isSensorEnable());
                        }
                        if (listener != null) //连接消息在LRok为true情况下一定是连接成功了的
                            listener.onConnect(false, LRok);

                    }
                    else if (characteristic == V3_SECONDS) { // heating seconds
                        // Same four-byte, least-significant-first decoding as the left branch,
                        // with the same four-byte minimum.
                        int seconds = (readBuf[0] & 0xFF) + ((readBuf[1] & 0xFF) << 8) + ((readBuf[2] & 0xFF) << 16) + ((readBuf[3] & 0xFF) << 24);
                        Log.d(TAG, "V3_Seconds=" + seconds);
                        if (listener != null) {
                            listener.onRecHeatSeconds(false, seconds);
                        }
                    }
                }

                break;
        }
    }

    /**
     * The cast keeps only the low 8 bits, so 30 is sent as 30 but 300 as 44. The same one-byte
     * array is queued to the warm characteristic of each present, connected foot, left first.
     */
    @Override
    public void writeTemprature(int temprature) {
        Log.d(TAG, "writeTemprature:" + temprature);
        byte[] send = new byte[1];
        send[0] = (byte)temprature;

        // A foot whose entry is null or not flagged connected is skipped; nothing is queued and
        // nothing is reported for it.
        if (btDevLeft != null && btDevLeft.connected) {
            sendChildMsg(CHILD_MSG_WRITE, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_WARM)), send, false);
        }
        if (btDevRight != null && btDevRight.connected) {
            sendChildMsg(CHILD_MSG_WRITE, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_WARM)), send, false);
        }
    }

    /**
     * Queues one write per connected foot; with neither foot connected, nothing is sent.
     */
    public void setMode(int mode) {
        Log.d(TAG, "writeMode:" + mode);
        byte[] send = new byte[1];
        // The low 8 bits of mode are sent to the mode characteristic of each connected foot.
        send[0] = (byte)mode;

        if (btDevLeft != null && btDevLeft.connected) {
            sendChildMsg(CHILD_MSG_WRITE, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_MODE)), send, false);
        }
        if (btDevRight != null && btDevRight.connected) {
            sendChildMsg(CHILD_MSG_WRITE, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_MODE)), send, false);
        }
    }


    /**
     * Only the chosen foot is written, through the accel characteristic.
     */
    public void setAccel(boolean isLeft, int accel) {
        Log.d(TAG, "setAccel:" + accel);
        byte[] send = new byte[1];
        // Values from -128 to 255 map to distinct bytes; larger values wrap, so 256 is sent as 0.
        send[0] = (byte) accel;

        if (isLeft) {
            if (btDevLeft != null && btDevLeft.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_ACCEL)), send, false);
            }
        } else {
            if (btDevRight != null && btDevRight.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_ACCEL)), send, false);
            }
        }
    }

    /**
     * Writes the low byte of flash to the mode characteristic of the chosen foot only, the same
     * characteristic that setMode writes to both feet.
     */
    public void setFlash(boolean isLeft, int flash) {
        Log.d(TAG, "setFlash:" + flash);
        byte[] send = new byte[1];
        send[0] = (byte) flash;
        if (isLeft) {
            if (btDevLeft != null && btDevLeft.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevLeft, btDevLeft.gatt, mBluetoothLeService.findCharacteristic(btDevLeft.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_MODE)), send, false);
            }
        } else {
            if (btDevRight != null && btDevRight.connected) {
                sendChildMsg(CHILD_MSG_WRITE, btDevRight, btDevRight.gatt, mBluetoothLeService.findCharacteristic(btDevRight.gatt, UUID.fromString(GattUtils.UUID_V3_SERVICE), UUID.fromString(GattUtils.UUID_V3_MODE)), send, false);
            }
        }
    }

    /**
     * Removes the pending timeout only when both the runnable and the handler exist; nulling
     * connectDevRunnable afterwards marks that no timeout is pending.
     */
    @Override
    protected void resetConnectWaitTimer() {
        if (null != connectDevRunnable && null != superHandler) {
            Log.d(TAG, "V3  resetConnectWaitTimer");
            superHandler.removeCallbacks(connectDevRunnable);
            connectDevRunnable = null;
        }
    }

    /**
     * Any earlier timeout is removed first, so at most one runnable is pending on superHandler.
     * The new one fires after 10000 ms (ten seconds) unless resetConnectWaitTimer removes it
     * first, which here happens when both feet have answered their version reads.
     */
    protected void creatConnectedSuperTimer() {
        if (null == superHandler) {
            superHandler = new Handler();
            Log.d(TAG, "creatConnectedSuperTimer null == superHandler");
        }
        if (null != connectDevRunnable) {
            resetConnectWaitTimer();
        }
        Log.d(TAG, "creatConnectedSuperTimer");
        connectDevRunnable = new Runnable() {
            @Override
            public void run() {
                // If no listener is set when the timeout fires, it passes without any call.
                if (null != listener) {
                    Log.d(TAG,  "&&&&&&&&&&&&&&&@@@@@@@@@@@@@@@@@@@ waring wecht connect timeout");
                    listener.onConnectTimerOut();
                }
            }
        };
        superHandler.postDelayed(connectDevRunnable, 10000);}

    /**
     * With reConnect true, only the foot named by deviceBit is started, and only if its entry
     * exists and is not flagged connected; with reConnect false, both feet are tried under the
     * same checks.
     */
    protected void sequenceConnectDeviceEx(boolean reConnect, int deviceBit) {
        Log.d(TAG, "begin sequenceConnectDeviceEx");
        if(reConnect) {
            if(deviceBit == LEFT)
            {//左脚重连
                if(null != btDevLeft && !btDevLeft.connected)
                {
                    Log.d(TAG, "begin to REconnect left");
                    // The foot is marked as connecting before its connection is started.
                    setState(STATE_CONNECTING, LEFT);
                    startConnect(btDevLeft);
                }
            }
            else if(deviceBit == RIGHT)
            {//右脚重连
                if(null != btDevRight && !btDevRight.connected)
                {
                    Log.d(TAG, "begin to REconnect right");
                    setState(STATE_CONNECTING, RIGHT);
                    startConnect(btDevRight);
                }
            }
        }
        else {  //正式连接
            if (null != btDevLeft && !btDevLeft.connected) {
                Log.d(TAG, "begin to connect left");
                setState(STATE_CONNECTING, LEFT);
                startConnect(btDevLeft);
            }
            if (null != btDevRight && !btDevRight.connected) {
                Log.d(TAG, "begin to connect right");
                setState(STATE_CONNECTING, RIGHT);
                startConnect(btDevRight);
            }
        }
        // Started on every call, even when no connection was begun, and it replaces any timeout
        // already pending.
        creatConnectedSuperTimer();
    }
};
