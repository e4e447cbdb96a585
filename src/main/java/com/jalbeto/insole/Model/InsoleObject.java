/*
 * Keeps the user's heating settings (mode, target temperature and motion-sensor flag) in one
 * private SharedPreferences file and sends changes to the insoles. Each setter saves the
 * preference first, then picks a path from InsoleManager.firmwareVersion(): version 3 goes through
 * V3InsoleUnit, version 2 through WeChatInsoleUnit, and any other version through
 * InsoleManager.writeTemprature. Temperature changes made while a device is connected are also
 * logged to the SetHistory table, and getSetTemperatureByDate reads them back keyed by hour. The
 * getters reread preferences on every call, so the cached fields only mirror the last read or
 * write.
 */
package com.jalbeto.insole.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class InsoleObject {
	/**
	 * Temperatures run from kMinTemperature to this value; kMinTemperature doubles as the default
	 * when nothing has been stored.
	 */
	public static final int kMaxTemperature = 50;
	public static final int kMinTemperature = 40;

	/**
	 * Mode codes as stored under kModeKey; a stored kConstantMode is turned into kPersistentMode
	 * whenever it is read back.
	 */
	public static final int kSmartMode = 0;
	public static final int kConstantMode = 1;
	public static final int kPersistentMode = 2;

	private String macAddress;
	
	private int temprature;
	private int mode;

	private Context cw;
	private InsoleManager bleManager;
	
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * These strings are the keys already on disk, so renaming any of them (kMontionDetect's value
	 * included) loses saved settings.
	 */
	private final String kPreferenceName = "InsolePreferenceName";
	private final String kModeKey = "kModeKey";	
	private final String kTempratureKey = "kTempratureKey";
	private final String kMontionDetect = "kMontionDected";
	final String TAG = "InsoleObject";
	
	/**
	 * Opens a writable database at once and then loads preferences. macAddress starts empty and
	 * this class never assigns it again, so every history row gets the empty string.
	 */
	public InsoleObject(Context context, InsoleManager manager) {
		this.cw = context;
		this.bleManager = manager;
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
		macAddress = "";
		iniParam();		
	}
	
	/**
	 * Defaults are persistent mode and kMinTemperature. A stored constant mode is rewritten as
	 * persistent and committed before the log line.
	 */
	protected void iniParam() {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
		mode = preferences.getInt(kModeKey, kPersistentMode);
		temprature = preferences.getInt(kTempratureKey, kMinTemperature);
		if (mode == kConstantMode) {
			mode = kPersistentMode;

	        SharedPreferences.Editor editor = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE).edit();
	        editor.putInt(kModeKey, mode);
	        editor.commit();
		}

		Log.d(TAG, "iniParam:" + mode + " " + temprature);
	}

	/**
	 * Rereads the preference instead of trusting the cached field, so it reflects writes made
	 * through any InsoleObject instance.
	 */
	public int getTemprature() {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        temprature = preferences.getInt(kTempratureKey, kMinTemperature);
		Log.d(TAG, "getTemprature" + temprature);
        		
		return temprature;
	}

	/**
	 * Returns false when the key has never been written.
	 */
	public boolean isSensorEnable() {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        boolean montion = preferences.getBoolean(kMontionDetect, false);
		return montion;
	}

	public void setIsSensorEnable(boolean enable) {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(kMontionDetect, enable);
        editor.commit();

        // Only version 3 firmware receives the flag. The device value is inverted (enable sends 0,
        // disable sends 1) and is sent once for each value of leftOrRight.
        if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_3) {
        	int state = 1;
        	if (enable) {
        		state = 0;
			}
			setAccel(true, state);
			setAccel(false, state);
		}
		
	}

	/**
	 * Same migration as iniParam: a stored constant mode is returned as persistent and saved back
	 * that way.
	 */
	public int getMode() {
        SharedPreferences preferences = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
		mode = preferences.getInt(kModeKey, kPersistentMode);
		if (mode == kConstantMode) {
			mode = kPersistentMode;

	        SharedPreferences.Editor editor = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE).edit();
	        editor.putInt(kModeKey, mode);
	        editor.commit();
		}

		Log.d(TAG, "getMode" + mode);
		
		return mode;
	}

	/**
	 * The mode is always saved, but it is forwarded only for firmware versions 2 and 3; other
	 * versions get just the preference change.
	 */
	public void setMode(int nowMode) {		
		Log.d(TAG, "setMode" + nowMode);
		
		mode = nowMode;
        SharedPreferences.Editor editor = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE).edit();
        editor.putInt(kModeKey, this.mode);
        editor.commit();

        if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_3) {
			V3InsoleUnit.getInstance().setMode(nowMode);
		} else if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_2) {
			WeChatInsoleUnit.getInstance().setMode(nowMode);
		}
	}

	/**
	 * A no-op for any firmware version other than 3; setFlash below has the same guard.
	 */
	public void setAccel(boolean leftOrRight, int accel) {
		Log.d(TAG, "setAccel" + accel);
			
		if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_3) {
			V3InsoleUnit.getInstance().setAccel(leftOrRight, accel);
		}
	}

	public void setFlash(boolean leftOrRight, int flash) {
		Log.d(TAG, "setFlash" + flash);
			
		if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_3) {
			V3InsoleUnit.getInstance().setFlash(leftOrRight,flash);
		}
	}

	/**
	 * The preference is saved even with no device connected, but in that case the method returns
	 * before logging history or writing to the device.
	 */
	public void setTemprature(int nowtemprature) {
		Log.d(TAG, "setTemprature" + nowtemprature);
			
		temprature = nowtemprature;
        SharedPreferences.Editor editor = cw.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE).edit();
        editor.putInt(kTempratureKey, this.temprature);
        editor.commit();

		if (!bleManager.isConnectDevice(false)) {
			return;
		}

        // Wraps the insert so that endTransaction commits only when setTransactionSuccessful was
        // reached; an exception rolls the row back.
        db.beginTransaction();
        try {
        	long nowTimer = System.currentTimeMillis();
            db.execSQL("INSERT INTO  SetHistory(macAddress,temperature,timer) values(?,?,?)",
                    new Object[] { macAddress, temprature, nowTimer });
            db.setTransactionSuccessful();
            Log.d("andy", "insert record ok:" + nowTimer);
        } finally {
            db.endTransaction();
        }

        if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_3) {
			V3InsoleUnit.getInstance().writeTemprature(temprature);
		} else if (bleManager.firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_2) {
			WeChatInsoleUnit.getInstance().writeTemprature(temprature);
		} else {
			// Other firmware versions choose the value from the cached mode field, which setMode
			// updated and which may still hold kConstantMode.
			if (mode == kSmartMode) {
				setDeviceTemprature(temprature);
			} else if (mode == kConstantMode) {
		    	if (temprature == kMinTemperature) {
		    		setDeviceTemprature(temprature);
		    	} else {
		    		// Halves the step above the minimum and rounds up: 45 gives 40 + 6/2 = 43, 50
		    		// gives 40 + 11/2 = 45, and 41 gives 41.
		    		int nowTemp = kMinTemperature + (temprature - kMinTemperature + 1) / 2;
		    		setDeviceTemprature(nowTemp);
				}
		    } else if (mode == kPersistentMode) {
				setDeviceTemprature(temprature);
			}
		}
	}

	/**
	 * Formats a millisecond timestamp as a two-digit hour (00-23) in the device's default time
	 * zone.
	 */
	private String parseHour(long timer) {
		Date nowTime = new Date(timer);         
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		String res = sdf.format(nowTime);
		Log.d("andy", "hour:" + res);
		return res;
	}

	/**
	 * Snaps date down to a UTC day start D, then selects rows strictly between D minus one day and
	 * D plus one day, which covers nearly 48 hours. Rows come in ascending time order, so when two
	 * rows share a local hour the later one wins. Columns are read by position (1 is temperature,
	 * 2 is timer), so the table's column order must match the insert above.
	 */
	public HashMap<String, String> getSetTemperatureByDate(long date) {
		// one day in milliseconds
		long base = date / 86400000L;
		Date baseTime = new Date(base * 86400000L);
		HashMap<String, String> map = new HashMap<String, String>();

		String sqlStr = String.format("SELECT * FROM SetHistory where timer < %d and timer > %d order by timer asc",
				(baseTime.getTime() + 86400000L),(baseTime.getTime() - 86400000L));
		Log.d("andy", "query sql:" + sqlStr);
		Log.d("andy", "db path:" + db.getPath());

        Cursor cursor=db.rawQuery(sqlStr, null);
        Log.d("andy", "db count:" + cursor.getCount());
        while (cursor.moveToNext()) {
            long nowTimer = cursor.getLong(2);
            int nowTemperature = cursor.getInt(1);

            Log.d("andy", "load time:" + nowTimer);
            String key = parseHour(nowTimer);
            map.remove(key);
            map.put(key, String.valueOf(nowTemperature));
        }
        cursor.close();
		return map;
	}

	/**
	 * Skips the write when no manager was supplied.
	 */
	private void setDeviceTemprature(int nowtemprature) {
	    if (bleManager != null) {
	      bleManager.writeTemprature(nowtemprature);
	    }
	  }
}
