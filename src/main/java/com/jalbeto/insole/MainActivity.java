/*
 * Builds the launcher screen, hands the Bluetooth adapter and itself as listener to the shared
 * InsoleManager, and only then calls the manager's onCreate, so it starts with both already set.
 * Button clicks go to the manager or open other screens. Every manager callback becomes one
 * appended line of text, which the tests read back. Lifecycle and activity results are passed on,
 * so the manager can tear down and learn whether the user turned Bluetooth on.
 */
package com.jalbeto.insole;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalbeto.insole.Model.InsoleManager;
import com.jalbeto.insole.Model.InsoleOperListener;

/**
 * Launcher: starts the insole manager, and shows each of its events as a line.
 */
public class MainActivity extends Activity implements InsoleOperListener {
	private InsoleManager manager;
	private TextView eventLines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android refuses window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_main);
		eventLines = (TextView) findViewById(R.id.eventLines);

		manager = InsoleManager.getInstance(this);
		manager.setBLEAdapter(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
		manager.setListener(this);
		manager.onCreate();

		// From Android 12, scanning and connecting each need their own runtime permission; from 6
		// to 11 a BLE scan needs fine location instead, and below 6 nothing is asked at runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		}
	}

	@Override
	protected void onDestroy() {
		manager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on, so the manager sees the user's answer to the REQUEST_ENABLE_BT
		// prompt started in onBtToEnable.
		manager.onActivityResult(requestCode, resultCode, data);
	}

	public void scanClick(View view) {
		manager.startScan();
	}

	public void workModeClick(View view) {
		startActivity(new Intent(this, SetWorkModeActivity.class));
	}

	public void helpClick(View view) {
		startActivity(new Intent(this, SearchInosoleHelp.class));
	}

	private void addLine(String line) {
		eventLines.append(line + "\n");
	}

	/**
	 * Turns the boolean side flag into a localized name: true gives left and false gives right.
	 */
	private String side(boolean left) {
		return getString(left ? R.string.side_left : R.string.side_right);
	}

	@Override
	public void onBtToEnable() {
		// Shows the system prompt to turn Bluetooth on; the answer comes back through
		// onActivityResult under REQUEST_ENABLE_BT.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), InsoleManager.REQUEST_ENABLE_BT);
	}

	@Override
	public void onBtEnabled() {
		addLine(getString(R.string.line_bt_enabled));
	}

	@Override
	public void onSearchMultiDevice() {
		addLine(getString(R.string.line_multi_device));
	}

	@Override
	public void onCheckDeviceBonded() {
		addLine(getString(R.string.line_bonded));
	}

	@Override
	public void onScanTimerOut() {
		addLine(getString(R.string.line_scan_timeout));
	}

	@Override
	public void onConnect(Boolean leftOrRight, Boolean connectSuccess) {
		// The second slot prints connectSuccess, which the tests show as "both: true" only once
		// the second side has connected.
		addLine(getString(R.string.line_connected, side(leftOrRight), connectSuccess));
	}

	@Override
	public void onConnectingProgressUpdate() {
		addLine(getString(R.string.line_connecting));
	}

	@Override
	public void onConnectTimerOut() {
		addLine(getString(R.string.line_connect_timeout));
	}

	@Override
	public void onLoseConnect(Boolean left, Boolean right) {
		// Only left goes through side(); right is printed as it is, as the both-lost flag, for
		// example "Left lost, both lost: false" after the first of a pair drops.
		addLine(getString(R.string.line_lost, side(left), right));
	}

	@Override
	public void onGetBattery(Boolean leftOrRight, int battery) {
		addLine(getString(R.string.line_battery, side(leftOrRight), battery));
	}

	@Override
	public void onRecBattery(Boolean leftOrRight, int battery) {
		// A battery value pushed by the insole gives the same line as one read at connect time, so
		// the two look alike on screen.
		addLine(getString(R.string.line_battery, side(leftOrRight), battery));
	}

	@Override
	public void onRecTemperature(Boolean leftOrRight, int temperature) {
		addLine(getString(R.string.line_temperature, side(leftOrRight), temperature));
	}

	@Override
	public void onRecHeatSeconds(Boolean leftOrRight, int heatSeconds) {
		addLine(getString(R.string.line_heat_seconds, side(leftOrRight), heatSeconds));
	}

	@Override
	public void onRecHeatMinutes(int heatMinutes) {
		// Minutes carry no side, so the line reads only "Heating minutes 25".
		addLine(getString(R.string.line_heat_minutes, heatMinutes));
	}
}
