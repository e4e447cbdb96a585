/*
 * Drives the Bluetooth LE conversation with a left and a right insole and turns their notification
 * bytes into listener callbacks. Incoming chunks are collected in one byte cache until a whole
 * frame is present. The frame is then dispatched on its command number: an auth or init frame gets
 * a fixed reply, and a business frame carries a JSON payload. After auth, the first business frame
 * starts a battery query. Each answer then triggers the next query: battery, then temperature,
 * then minutes. The minutes answer marks the side connected, cancels the 10-second connect timeout
 * and, one second later, starts connecting the other side.
 */
package com.jalbeto.insole.Model;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jalbeto.insole.GattUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class WeChatInsoleUnit extends InsoleManager {
    /**
     * Lazily created shared instance returned by getInstance; freeInstance clears it so the next
     * getInstance call builds a new one.
     */
    private static WeChatInsoleUnit instance = null;
    final String TAG = "Andy";
    /**
     * Created only inside creatConnectedSuperTimer; it both runs the connect timeout and schedules
     * the next device connection, so that method must have run before a minutes reply arrives.
     */
    Handler superHandler;
    // 帧: 0 前缀 0xFE, 1 版本 1, 2-3 总长度, 4-5 命令, 6-7 序号 (高字节在前), 之后为数据。
    // 30001 帧第 8 字节: 1 电量, 2 温度, 3 分钟, 4 设温度, 5 设模式
    final byte prefix = (byte) 0xfe;
    /**
     * Command numbers read from bytes 4-5 of an incoming frame; replies go out as 20001 and 20003,
     * and queries and settings go out as 30001.
     */
    final int cmdAuth = 10001;
    final int cmdInit = 10003;
    final int cmdBusiness = 10002;
    /**
     * False from an auth frame until the next business frame, which is used only to start the
     * battery query instead of being parsed.
     */
    Boolean isInitOK = false;

    /**
     * One reassembly buffer shared by both sides, created on first use and cleared after each
     * complete frame.
     */
    ArrayList<Byte> cacheDataList = null;
    /**
     * Reset to 0 on each auth frame.
     */
    int maxMinute = 0;        // 底层主动上报的开机时间不可信 只取最大值

    /**
     * Creates the instance on the first call and returns the same one until freeInstance runs.
     */
    public static WeChatInsoleUnit getInstance() {
        if (instance == null) {
            instance = new WeChatInsoleUnit();
        }
        return instance;
    }

    public void freeInstance() {
        Log.d(TAG, "WeChatInsoleUnit free instance");
        instance = null;
    }

    public WeChatInsoleUnit() {

    }

    /**
     * arg2 picks the side and, for state changes, arg1 carries the new state; read payloads arrive
     * as the byte array in obj.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                int LR = msg.arg2;
                switch (msg.arg1) {
                    case STATE_CONNECTED:            // 已经连接好了
                        Log.d(TAG, "wechat  Handler STATE_CONNECTED");
                        // A connected side is marked connected and asks for notifications on the
                        // read characteristic, which is how frames later reach MESSAGE_READ.
                        if (LR == LEFT) {
                            Log.d(TAG, "wechat left .Enable  notiy");
                            btDevLeft.connected = true;
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevLeft,
                                    btDevLeft.gatt,
                                    (mBluetoothLeService.findCharacteristic(
                                            btDevLeft.gatt,
                                            GattUtils.WECHAT_INSOLE_SERVICE_ID,
                                            GattUtils.WECHAT_INSOLE_R_ID)), null, true);
                        } else if (LR == RIGHT) {
                            Log.d(TAG, "wechat right  Enable  notiy");
                            btDevRight.connected = true;
                            sendChildMsg(CHILD_MSG_NOTIFY, btDevRight,
                                    btDevRight.gatt,
                                    (mBluetoothLeService.findCharacteristic(
                                            btDevRight.gatt,
                                            GattUtils.WECHAT_INSOLE_SERVICE_ID,
                                            GattUtils.WECHAT_INSOLE_R_ID)), null, true);
                        }
                        break;
                    case STATE_FAIL:                    // 连接断开
                        // A lost side drops its gatt and device and its reference is nulled. The
                        // listener's second argument is true only when the other side is also
                        // already null.
                        if (LR == LEFT) {
                            if (btDevLeft != null) {
                                Log.d(TAG, "lose left btDevLeft not null");
                                btDevLeft.gatt = null;
                                btDevLeft.device = null;
                            } else {
                                Log.d(TAG, "lose left btDevLeft is null");
                            }
                            btDevLeft = null;
                            if (null != listener) {
                                listener.onLoseConnect(true, null == btDevRight);        // 都断开了则为true
                            }
                        } else if (LR == RIGHT) {
                            if (btDevRight != null) {
                                Log.d(TAG, "lose right btDevright not null");
                                btDevRight.device = null;
                                btDevRight.gatt = null;
                            } else {
                                Log.d(TAG, "lose right btDevRight is null");
                            }
                            btDevRight = null;
                            if (null != listener) {
                                listener.onLoseConnect(false, null == btDevLeft);        // 都断开了则为true
                            }
                        }
                        break;
                }
                break;
            case MESSAGE_READ: {
                LR = msg.arg2;      // 1代表右-1 左
                byte[] readBuf = (byte[]) msg.obj;
                Log.d(TAG, "wechat rec msg lenth " + (null == readBuf ? 0 : readBuf.length));
                if (null != readBuf && readBuf.length != 0) {
                    // Any arg2 other than LEFT is treated as the right insole; an empty or null
                    // payload is only logged.
                    parserFirmwareData(readBuf, LR == LEFT ? btDevLeft : btDevRight);
                } else {
                    Log.w(TAG, "WECHAT MESSAGE_READ data is null or length is 0");
                }
            }
            break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                Log.d(TAG, "writeBuf.length=" + writeBuf.length + " writeBuf[0]=" + writeBuf[0]);
                break;
        }
    }
    /**
     * Reads two bytes big-endian, for example {0x75, 0x31} gives 30001 and {0x00, 0x09} gives 9;
     * values of 0x8000 and above come out negative.
     */
    public short arryToShort(byte[] b) {
        short s0 = (short) (b[1] & 0xff);
        short s1 = (short) (b[0] & 0xff);
        s1 <<= 8;
        return (short) (s0 | s1);
    }
    /**
     * Appends the chunk to the cache and returns early while the frame is incomplete. A complete
     * frame is handled by its command, and any bytes past the frame's length are then parsed as a
     * new chunk.
     */
    void parserFirmwareData(byte[] data, BtDev dev){
        Byte[] aBs = new Byte[data.length];
        for (int i = 0; i < data.length; i++)
            aBs[i] = Byte.valueOf(data[i]);

        Log.d(TAG, "rec data lenth :" + aBs.length);
        Log.d(TAG, Arrays.toString(aBs));

        ArrayList<Byte> rest = null;        // 超出本包长度的数据 本包处理完后再解析
        if (null == cacheDataList) {
            cacheDataList = new ArrayList<Byte>();
        }
        cacheDataList.addAll(new ArrayList<Byte>(Arrays.asList(aBs)));      // 先存起来
        // Only the first byte of the whole cache is checked, so a chunk that does not start a
        // frame clears everything collected so far, including earlier good bytes.
        if (cacheDataList.get(0) != prefix) {       // 前缀不对 丢弃所有数据包
            cacheDataList.clear();
            Log.d(TAG, "remove all cache. not prefix");
        }
        if (cacheDataList.size() < 6) {        // 总长度字段
            Log.d(TAG, "waring cache lenth < 6 ");
            return;
        }
        {
            byte[] tmpData = new byte[2];
            tmpData[0] = cacheDataList.get(2);
            tmpData[1] = cacheDataList.get(3);
            // The length counts the whole frame, header included; the battery query sent by
            // refreshBattery declares 9 and is exactly 9 bytes long.
            int totalLen = arryToShort(tmpData);        // 主动上报的长度包括1前缀+xx长度字段+xx总长度十yy长度字段和数据 和底层约定好的
            // Too few bytes yet, so the cache is kept and the next notification is appended to it.
            if (totalLen > cacheDataList.size()) {
                Log.d(TAG, "validLen = " + totalLen + " but cache size:" + cacheDataList.size());
                return;
            } else if (totalLen < cacheDataList.size()) {
                Log.d(TAG, "waring rec len super");
                rest = new ArrayList<Byte>();
                // Removing at index totalLen repeatedly keeps the excess in order; with 12 cached
                // bytes and a length of 9, the last 3 bytes move into rest and the cache keeps 9.
                while (cacheDataList.size() > totalLen)
                    rest.add(cacheDataList.remove(totalLen));
            }
            if (cacheDataList.size() < 6) {
                Log.d(TAG, "waring cache lenth < 6 ");
                return;
            }
        }
        {
            byte[] tmpData = new byte[2];
            tmpData[0] = cacheDataList.get(4);
            tmpData[1] = cacheDataList.get(5);
            int cmd = arryToShort(tmpData);

            // Unknown command numbers fall through and their frame is simply cleared.
            if (cmdAuth == cmd) {        // 需要先发送鉴权认证包
                isInitOK = false;
                maxMinute = 0;
                processAuth(dev);
            } else if (cmdInit == cmd) {
                processInit(dev);
            } else if (cmdBusiness == cmd) {
                // The first business frame after auth is not parsed; it only starts the battery,
                // temperature and minutes query chain.
                if (!isInitOK) {
                    isInitOK = true;
                    refreshBattery(dev);        // 发送电池查询包
                } else
                    proccessBusinessCmd(cacheDataList, dev);
            }
        }
        // Cleared before the recursive call so the leftover bytes begin a fresh frame at index 0.
        cacheDataList.clear();      // 处理完毕
        if (null != rest) {
            byte[] next = new byte[rest.size()];
            for (int i = 0; i < next.length; i++)
                next[i] = rest.get(i);
            parserFirmwareData(next, dev);
        }
    }

    void refreshBattery(BtDev dev) {     // 直接返回电量
        Log.d(TAG, "refreshBattery");
        // Header fe, version 1, length 0x0009, command 0x7531 = 30001, sequence 0x0003, then
        // selector 1.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 9, 0x75, 0x31, 0, 3, 1};       // 30001 查询电量
        sendChildMsg(CHILD_MSG_WRITE, dev, dev.gatt,
                (mBluetoothLeService.findCharacteristic(
                        dev.gatt,
                        GattUtils.WECHAT_INSOLE_SERVICE_ID,
                        GattUtils.WECHAT_INSOLE_W_ID)), bytes, false);
    }

    void refreshTemperature(BtDev dev) {
        Log.d(TAG, "refreshTemperature");
        // Same 9-byte layout as the battery query, with sequence 4 and selector 2.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 9, 0x75, 0x31, 0, 4, 2};       // 30001 查询温度
        sendChildMsg(CHILD_MSG_WRITE, dev, dev.gatt,
                (mBluetoothLeService.findCharacteristic(
                        dev.gatt,
                        GattUtils.WECHAT_INSOLE_SERVICE_ID,
                        GattUtils.WECHAT_INSOLE_W_ID)), bytes, false);
    }

    void refreshMinute(BtDev dev) {
        Log.d(TAG, "refreshMinute");
        // Same 9-byte layout, with sequence 5 and selector 3.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 9, 0x75, 0x31, 0, 5, 3};       // 30001 查询分钟
        sendChildMsg(CHILD_MSG_WRITE, dev, dev.gatt,
                (mBluetoothLeService.findCharacteristic(
                        dev.gatt,
                        GattUtils.WECHAT_INSOLE_SERVICE_ID,
                        GattUtils.WECHAT_INSOLE_W_ID)), bytes, false);
    }
    void processAuth(BtDev dev) {
        Log.d(TAG, "send auth cmd");
        // An 8-byte header-only frame, command 0x4e21 = 20001 and sequence 1, with no data bytes.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 8, 0x4e, 0x21, 0, 1};       // 20001 鉴权应答
        sendChildMsg(CHILD_MSG_WRITE, dev, dev.gatt,
                (mBluetoothLeService.findCharacteristic(
                        dev.gatt,
                        GattUtils.WECHAT_INSOLE_SERVICE_ID,
                        GattUtils.WECHAT_INSOLE_W_ID)), bytes, false);
    }
    void processInit(BtDev dev) {       // 收到了初始化包 需要马上应答
        Log.d(TAG, "send init cmd");
        // Command 0x4e23 = 20003 with sequence 2, again header only.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 8, 0x4e, 0x23, 0, 2};       // 20003 初始化应答
        sendChildMsg(CHILD_MSG_WRITE, dev, dev.gatt,
                (mBluetoothLeService.findCharacteristic(
                        dev.gatt,
                        GattUtils.WECHAT_INSOLE_SERVICE_ID,
                        GattUtils.WECHAT_INSOLE_W_ID)), bytes, false);

    }
    /**
     * Cuts the text from the first {" up to the next "} out of the frame and parses it as JSON.
     * Only the first of the keys battery, temperature and minutes that is present is acted on.
     * Each answer sends the next query, and the minutes answer finishes the connection.
     */
    void proccessBusinessCmd(ArrayList<Byte> list, BtDev dev) {
        int startPos = -1;      // 左符号
        int endPos = -1;        // 右符号
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i) == '{' && (i + 1) < list.size() && list.get(i + 1) == '\"') {   // 0x7b 代表左{
                startPos = i;
                // Together with the loop's ++i this skips three bytes, so a quote right after the
                // opening brace is not taken as the closing quote.
                i += 2;            // 跳过双引号及其后一个字节
            } else if (list.get(i) == '\"' && (i + 1) < list.size() && list.get(i + 1) == '}') { //0x7d代表右}
                endPos = i;
                break;
            }
        }
        // 定位了
        if (startPos > -1 && endPos >= 1) {
            try {
                // The length covers the closing quote and the brace; with the start at index 8 and
                // the end at index 20, 14 bytes are copied.
                byte[] s = new byte[endPos - startPos + 2];
                for (int i = 0; i < s.length; ++i)
                    s[i] = list.get(i + startPos);      // 转换成字符串
                // Decoded with the platform default charset.
                String recCmdString = new String(s);
                Log.d(TAG, recCmdString + " :" + dev.device.getName());
                JSONObject json = JSONObject.parseObject(recCmdString);
                String battery = json.getString("battery");
                if (null != battery) {                      // 这里就意味着命令发回来了 可以解析电量了
                    // The value is a string, for example "80", and a non-numeric one throws and
                    // ends up in the catch below.
                    int bat = Integer.parseInt(battery);
                    if (null != listener) {
                        listener.onRecBattery(isLeftDevice(dev), bat);
                    }
                    // Returning here means one reply advances the chain by exactly one query.
                    refreshTemperature(dev);
                    return;
                }
                String temperature = json.getString("temperature");
                if (null != temperature) {
                    if (null != listener) {
                        int tmp = Integer.parseInt(temperature);
                        listener.onRecTemperature(isLeftDevice(dev), tmp);
                    }
                    refreshMinute(dev);
                    return;
                }
                String minutes = json.getString("minutes");
                if (null != minutes) {
                    int temp = Integer.parseInt(minutes);
                    // Only a larger report replaces the stored value, so for example 12 then 9
                    // still reports 12 to the listener.
                    if (maxMinute < temp)
                        maxMinute = temp;
                    if (null != listener) {
                        listener.onRecHeatMinutes(maxMinute);
                    }
                    boolean isLefe = isLeftDevice(dev);
                    if (isLefe) {
                        if (null != btDevLeft) {
                            btDevLeft.connected = true;
                        }
                        if (null != listener)
                            listener.onConnect(isLefe, null != btDevRight && btDevRight.connected);
                    } else {
                        if (null != btDevRight) {
                            btDevRight.connected = true;
                        }
                        if (null != listener)
                            listener.onConnect(isLefe, null != btDevLeft && btDevLeft.connected);
                    }
                    // A successful minutes reply counts as the connection being complete, so the
                    // pending 10-second timeout is removed.
                    resetConnectWaitTimer();
                    // 首次命令通信成功 同步本地缓存和保存
                    int mode = getInsole().getMode();
                    getInsole().setMode(mode);
                    int t = getInsole().getTemprature();
                    getInsole().setTemprature(t);
                    // One second later the other side is connected if it is still pending; if both
                    // are already connected the call only logs.
                    superHandler.postDelayed(new Runnable() {       // 一个设备连接成功 连接下一个
                        @Override
                        public void run() {
                            sequenceConnectDeviceEx();              // 多次调用
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                // Any parse or lookup failure is logged and the frame is dropped without a
                // callback or a further query.
                Log.d(TAG, e.toString());
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// 08写入协议 ////////////////////////////////////////////////////////////

    @Override
    public void writeTemprature(int temp){               // 外部设置温度
        // A 26-byte frame where the value goes big-endian into bytes 24-25; for example 45 becomes
        // 0x00 and 0x2D.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 26, 0x75, 0x31, 0, 6, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};       // 30001 设温度, 24-25 温度
        byte[] btemp = short2Byte((short) temp);
        bytes[24] = btemp[0];
        bytes[25] = btemp[1];
        writeData(bytes);
    }
    // 高字节在前
    public static byte[] short2Byte(short number) {
        // For example, 300 gives {0x01, 0x2C}; only the low 16 bits of the int are kept by the
        // caller's cast.
        return new byte[]{(byte) (number >> 8), (byte) number};
    }
    public void setMode(int mode) {            // 设置模式
        // A 29-byte frame with the mode selector in its last byte.
        byte[] bytes = new byte[]{(byte) 0xfe, 1, 0, 29, 0x75, 0x31, 0, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};       // 30001 设模式, 28 模式 (智能 0)
        if (mode == InsoleObject.kConstantMode) {        // 变为温和
            byte[] tmp = new byte[]{(byte) 0xfe, 1, 0, 29, 0x75, 0x31, 0, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

            // The whole default frame is overwritten, so only byte 28 ends up different: 1 for
            // kConstantMode and 2 for kPersistentMode.
            System.arraycopy(tmp, 0, bytes, 0, 29);
        } else if (mode == InsoleObject.kPersistentMode) {
            byte[] tmp = new byte[]{(byte) 0xfe, 1, 0, 29, 0x75, 0x31, 0, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};
            System.arraycopy(tmp, 0, bytes, 0, 29);
        }
        writeData(bytes);
    }

    protected void creatConnectedSuperTimer(final BtDev dev) {
        if (null == superHandler) {
            // The no-argument Handler binds to the calling thread's Looper, so this first call
            // must come from a thread that has one.
            superHandler = new Handler();
            Log.d(TAG, "creatConnectedSuperTimer null == superHandler");
        }
        // Removes any earlier pending timeout so that at most one is posted at a time.
        if (null != connectDevRunnable) {   /// 先停止上一个
            resetConnectWaitTimer();
        }
        Log.d(TAG, "creatConnectedSuperTimer");

        connectDevRunnable = new Runnable() {
            @Override
            public void run() {
                if (InsoleManager.listener != null) {
                    Log.d(TAG, "&&&&&&&&&&&&&&&@@@@@@@@@@@@@@@@@@@ waring wecht connect timeout");
                    // Fires only if the minutes reply has not reset the timer within 10000 ms.
                    listener.onConnectTimerOut();   // 10秒没连上了 通知上层 让下层该停止的后续流程都停止
                }
            }
        };
        superHandler.postDelayed(connectDevRunnable, 10000);
    }
    protected void sequenceConnectDeviceEx() {
        Log.d(TAG, "begin sequenceConnectDeviceEx");
        // The left side is tried first, and each call starts at most one connection with its own
        // timeout.
        if (btDevLeft != null && btDevLeft.connected != true) {
            Log.d(TAG, "begin to connect left");
            setState(STATE_CONNECTING, LEFT);
            startConnect(btDevLeft);
            creatConnectedSuperTimer(btDevLeft);
        } else if (btDevRight != null && btDevRight.connected != true) {
            Log.d(TAG, "begin to connect right");
            setState(STATE_CONNECTING, RIGHT);        // 右脚
            startConnect(btDevRight);
            creatConnectedSuperTimer(btDevRight);
        } else {
            Log.d(TAG, "waring no left&right create supert timer");
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////// 特殊的鉴权 ////////////////////////////////////////////////////
    private void sendAuthData() {}
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void resetConnectWaitTimer() {
        // Nulling the runnable makes repeated calls do nothing until a new timeout is armed.
        if (null != connectDevRunnable && superHandler != null) {
            Log.d(TAG, "wechat  resetConnectWaitTimer");
            superHandler.removeCallbacks(connectDevRunnable);
            connectDevRunnable = null;
        }
    }
}
