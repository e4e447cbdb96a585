/*
 * Wraps Android's GATT client for several insoles at once: connect returns one BluetoothGatt per
 * address, and every later call takes that handle, so the service holds no per-device state beyond
 * the adapter. All connections share one callback, which turns each event into a broadcast limited
 * to this app and tagged with the device address, so the receiver can tell the sides apart.
 * initialize must return true before connect does anything, and characteristics can only be found
 * after the services-discovered broadcast. Read results and notified values come back as
 * ACTION_DATA_AVAILABLE broadcasts; writes report nothing back.
 */
package com.jalbeto.insole;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * GATT client service bound by InsoleManager. Every connection event and every value read or
 * notified is sent as a broadcast within this app, with the device address, for the manager's
 * receiver.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    // Same strings as InsoleManager's receiver filter.
    private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private final static String ACTION_GATT_TRY_RECONNECT = "com.example.bluetooth.le.ACTION_GATT_TRY_RECONNECT";
    private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    private final static String EXTRA_UUID = "com.example.bluetooth.le.EXTRA_UUID";
    private final static String EXTRA_ADDRESS = "com.example.bluetooth.le.EXTRA_ADDRESS";

    /**
     * Standard descriptor that, once written, makes the peripheral push notifications or
     * indications; enableUpdates writes it.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The binder hands bound clients this very instance, so they call its public methods directly
     * in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * One callback instance serves every connection; the gatt argument identifies which device
     * fired the event.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState picks the branch, status is not looked at, and states such as
            // connecting fall through with no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, gatt);
                // discoverServices only reports whether the request started; the outcome arrives
                // later in onServicesDiscovered.
                Log.i(TAG, "Connected, starting service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing here releases the handle, so reaching the device again needs a new
                // BluetoothGatt from connect rather than this one.
                gatt.close();
                broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // The handle is closed before the retry broadcast, so the receiver starts over
                // with connect instead of keeping a link that has no services.
                gatt.close();
                broadcastUpdate(ACTION_GATT_TRY_RECONNECT, gatt);
            }
        }

        // Android 13 and later hand the value in; older versions leave it in the characteristic.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // A failed read is dropped with no broadcast, so the receiver never learns that it
            // failed.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastData(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastData(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications and indications carry no status, so each one is forwarded as it comes.
            broadcastData(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This older overload takes the value from the characteristic object, which the stack
            // has filled before the call.
            broadcastData(gatt, characteristic, characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action, BluetoothGatt gatt) {
        // Connection-level events carry only the address, with no data or UUID.
        sendBroadcast(newIntent(action, gatt));
    }

    private void broadcastData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The receiver routes data by the UUID string together with the address that newIntent
        // adds.
        Intent intent = newIntent(ACTION_DATA_AVAILABLE, gatt);
        intent.putExtra(EXTRA_DATA, value);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    private Intent newIntent(String action, BluetoothGatt gatt) {
        Intent intent = new Intent(action);
        // setPackage restricts delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        return intent;
    }

    /**
     * Returns false when the system has no Bluetooth service or no adapter; until it has returned
     * true, connect returns null.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public BluetoothGatt connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }
        // autoConnect false makes a direct attempt; the handle comes back at once, and the
        // connected broadcast only follows once the link is up.
        return mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect(BluetoothGatt gatt) {
        // This only asks for the disconnect; the handle is closed later in onConnectionStateChange
        // when the disconnected state arrives.
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * Gives null when the handle, the service or the characteristic is missing, so callers must
     * check the result.
     */
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null)
            return null;
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    public void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value comes back later through onCharacteristicRead as a data broadcast; the boolean
        // the GATT call returns is dropped.
        if (gatt != null && characteristic != null)
            gatt.readCharacteristic(characteristic);
    }

    public void WriteValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null || characteristic == null)
            return;
        // From Android 13 the value goes in the call itself; earlier versions need it stored on
        // the characteristic first. Both paths keep the characteristic's own write type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, value, characteristic.getWriteType());
        } else {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableUpdates(gatt, characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setCharacteristicIndicate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableUpdates(gatt, characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private void enableUpdates(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled, byte[] enableValue) {
        if (gatt == null || characteristic == null)
            return;
        // The local flag only lets the stack deliver updates; the descriptor write below is what
        // asks the peripheral to send them.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, the local flag stays set, the peripheral is not asked, and
        // nothing reports this.
        if (descriptor == null)
            return;
        // Turning updates off writes the same off value whether notifications or indications were
        // on.
        byte[] value = enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value);
        } else {
            descriptor.setValue(value);
            gatt.writeDescriptor(descriptor);
        }
    }
}
