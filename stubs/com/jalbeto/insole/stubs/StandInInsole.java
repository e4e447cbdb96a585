/*
 * STAND-IN: plays one heated insole (a Bluetooth LE device that is not here) on Robolectric's
 * Bluetooth shadows, for tests and for the start run. It is not part of the app.
 */
package com.jalbeto.insole.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays one insole of the given kind over Robolectric's Bluetooth shadows. The constructor hooks
 * the device's GATT connection interceptor, so each connection the app opens runs
 * onNewGattConnection. That method counts the connection, puts DeviceSide in place of the app's
 * callback and offers the kind's services, built from the public fields as they are at that
 * moment. DeviceSide records descriptor and characteristic writes and passes every event on to the
 * app's callback. For the WeChat kind, written parts are joined into frames by their length field
 * and answered through sendFrame, which splits each reply into 20-byte notifications posted on the
 * main looper.
 */
public class StandInInsole {
    public enum Kind { VERSION_1, WECHAT, V3 }

    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID V1_SERVICE = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");
    public static final UUID V1_TEMPERATURE = UUID.fromString("2f2e2d2c-2b2a-2928-2726-252423222120");
    public static final UUID V1_WRITE = UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110");
    public static final UUID V3_SERVICE = UUID.fromString("edfec62e-9910-0bac-5241-d8bda6932a2f");
    public static final UUID V3_TEMPERATURE = UUID.fromString("15005991-b131-3396-014c-664c9867b917");
    public static final UUID V3_SECONDS = UUID.fromString("6c290d2e-1c03-aca1-ab48-a9b908bae79e");
    public static final UUID V3_VERSION = UUID.fromString("6eb675ab-8bd1-1b9a-7444-621e52ec6823");
    public static final UUID V3_WARM = UUID.fromString("5a87b4ef-3bfa-76a8-e642-92933c31434f");
    public static final UUID V3_MODE = UUID.fromString("2d86686a-53dc-25b3-0c4a-f0e10c8dee20");
    public static final UUID V3_ACCEL = UUID.fromString("2d86686a-53dc-25b3-0c4a-f0e10c8dee21");
    public static final UUID WECHAT_SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WECHAT_WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID WECHAT_READ = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Kind kind;
    public final BluetoothDevice device;

    /** Values the insole answers with; set them before it connects. */
    public int battery = 80;
    public int temperature = 40;
    public int heatSeconds = 0;
    public int heatMinutes = 0;
    public int version = 3;
    /** When set, the next service discovery fails. */
    public boolean failNextDiscovery;

    /** WeChat protocol: the last temperature and mode frames the app sent, as decoded. */
    public volatile Integer wechatSetTemperature;
    public volatile Integer wechatSetMode;

    private final Map<UUID, List<byte[]>> writes = new ConcurrentHashMap<>();
    private final List<UUID> enabledUpdates = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> wechatFrames = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream wechatInput = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int connectCount;

    public StandInInsole(Kind kind, String name, String address) {
        this.kind = kind;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public void setBonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** How often the app has opened a GATT connection to this insole. */
    public int connectCount() {
        return connectCount;
    }

    /** Every value written to the characteristic, in order. */
    public List<byte[]> writesTo(UUID characteristic) {
        List<byte[]> list = writes.get(characteristic);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** WeChat protocol: every whole frame the app wrote, joined back from its 20-byte writes. */
    public List<byte[]> wechatFrames() {
        return new ArrayList<>(wechatFrames);
    }

    /** Characteristics whose notifications or indications the app switched on. */
    public List<UUID> enabledUpdates() {
        return new ArrayList<>(enabledUpdates);
    }

    /** Sends a notification (or indication) of the characteristic with the value. */
    public void notify(UUID characteristic, byte[] value) {
        // The app's callback is called directly, whether or not the app switched on updates for
        // this characteristic. On Android a GATT client gets notifications only after it enables
        // them, both locally and in the characteristic's client configuration descriptor.
        BluetoothGattCharacteristic c = characteristic(characteristic);
        c.setValue(value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            app.onCharacteristicChanged(gatt, c, value);
        else
            app.onCharacteristicChanged(gatt, c);
    }

    /** The insole goes out of range or is switched off. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : gatt.getServices()) {
            if (s.getCharacteristic(uuid) != null)
                return s.getCharacteristic(uuid);
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        connectCount++;
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new DeviceSide());
        if (!failNextDiscovery) {
            for (BluetoothGattService service : services()) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics())
                    shadow.allowCharacteristicNotification(c);
            }
        }
        // A phone reports the link a moment later, and lists it among BluetoothManager's devices.
        main.post(() -> {
            shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    private List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(BATTERY_SERVICE, BATTERY_LEVEL, new byte[]{(byte) battery}));
        if (kind == Kind.VERSION_1) {
            BluetoothGattService s = service(V1_SERVICE, V1_TEMPERATURE, new byte[]{(byte) temperature});
            s.addCharacteristic(characteristic(V1_WRITE, new byte[0]));
            services.add(s);
        } else if (kind == Kind.V3) {
            BluetoothGattService s = service(V3_SERVICE, V3_TEMPERATURE, new byte[]{(byte) temperature});
            s.addCharacteristic(characteristic(V3_SECONDS, new byte[]{(byte) heatSeconds, (byte) (heatSeconds >> 8),
                    (byte) (heatSeconds >> 16), (byte) (heatSeconds >> 24)}));
            s.addCharacteristic(characteristic(V3_VERSION, new byte[]{(byte) version}));
            for (UUID uuid : new UUID[]{V3_WARM, V3_MODE, V3_ACCEL})
                s.addCharacteristic(characteristic(uuid, new byte[0]));
            services.add(s);
        } else {
            BluetoothGattService s = service(WECHAT_SERVICE, WECHAT_WRITE, new byte[0]);
            s.addCharacteristic(characteristic(WECHAT_READ, new byte[0]));
            services.add(s);
        }
        return services;
    }

    private static BluetoothGattService service(UUID uuid, UUID first, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(first, value));
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        return c;
    }

    /** What the insole itself sees of the link; everything is handed on to the app's callback. */
    private class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
                devices.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
            }
            app.onConnectionStateChange(g, status, newState);
            // A failed discovery is reported right after the connection, without waiting for the
            // app to call discoverServices. On Android, onServicesDiscovered only answers a
            // discoverServices call.
            if (newState == BluetoothProfile.STATE_CONNECTED && failNextDiscovery) {
                failNextDiscovery = false;
                app.onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            boolean indicate = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (indicate || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                enabledUpdates.add(uuid);
            app.onDescriptorWrite(g, descriptor, status);
            // A WeChat insole asks to be authenticated once its indications are on.
            if (kind == Kind.WECHAT && indicate && WECHAT_READ.equals(uuid))
                sendFrame(10001, "");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            writes.computeIfAbsent(c.getUuid(), k -> Collections.synchronizedList(new ArrayList<>())).add(value);
            app.onCharacteristicWrite(g, c, status);
            if (kind == Kind.WECHAT && WECHAT_WRITE.equals(c.getUuid()))
                receiveWeChat(value);
        }
    }

    private static int shortAt(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private synchronized void receiveWeChat(byte[] part) {
        wechatInput.write(part, 0, part.length);
        byte[] input = wechatInput.toByteArray();
        if (input.length < 4 || input.length < shortAt(input, 2))
            return;
        byte[] frame = Arrays.copyOf(input, shortAt(input, 2));
        wechatInput.reset();
        wechatInput.write(input, frame.length, input.length - frame.length);
        wechatFrames.add(frame);
        int cmd = shortAt(frame, 4);
        if (cmd == 20001) {
            sendFrame(10003, "");
        } else if (cmd == 20003) {
            sendFrame(10002, "");
        } else if (cmd == 30001) {
            switch (frame[8]) {
                case 1: sendFrame(10002, "{\"battery\":\"" + battery + "\"}"); break;
                case 2: sendFrame(10002, "{\"temperature\":\"" + temperature + "\"}"); break;
                case 3: sendFrame(10002, "{\"minutes\":\"" + heatMinutes + "\"}"); break;
                case 4: wechatSetTemperature = shortAt(frame, 24); break;
                case 5: wechatSetMode = (int) frame[28]; break;
                default: break;
            }
        }
    }

    private static int sequence;

    /** A WeChat frame as the insole sends it: header (prefix, version, length, command, sequence) and payload. */
    public static byte[] frame(int cmd, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
        int length = 8 + data.length;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xfe;
        frame[1] = 1;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) (cmd >> 8);
        frame[5] = (byte) cmd;
        frame[6] = (byte) (++sequence >> 8);
        frame[7] = (byte) sequence;
        System.arraycopy(data, 0, frame, 8, data.length);
        return frame;
    }

    /** Sends a WeChat frame to the app, in indications of at most 20 bytes, as a phone gets them. */
    private void sendFrame(int cmd, String payload) {
        byte[] frame = frame(cmd, payload);
        int length = frame.length;
        for (int i = 0; i < length; i += 20) {
            byte[] part = Arrays.copyOfRange(frame, i, Math.min(length, i + 20));
            main.post(() -> notify(WECHAT_READ, part));
        }
    }
}
