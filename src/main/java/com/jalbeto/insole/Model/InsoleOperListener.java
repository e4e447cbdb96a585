/*
 * Callbacks that report Bluetooth state, scanning, connection and per-foot readings. Most
 * foot-specific calls take one Boolean to pick a side; onLoseConnect takes one flag per foot and
 * onRecHeatMinutes takes no side.
 */
package com.jalbeto.insole.Model;

public interface InsoleOperListener {
	//是否打开蓝牙
    public void onBtToEnable();
    public void onBtEnabled();

    public void onSearchMultiDevice();
    
    public void onCheckDeviceBonded();
    
    //扫描超时
    public void onScanTimerOut();
    
    //是否连接设备
    public void onConnect(Boolean leftOrRight, Boolean connectSuccess);
    //连接设备时,进度
    public void onConnectingProgressUpdate();
    //连接超时
    public void onConnectTimerOut();    


    //连接成功后断开连接
    public void onLoseConnect(Boolean left, Boolean right);

    public void onGetBattery(Boolean leftOrRight, int battery);
    
    
    public void onRecBattery(Boolean leftOrRight, int battery);
    public void onRecTemperature(Boolean leftOrRight, int temperature);
    /**
     * Heat time comes per foot in seconds, but onRecHeatMinutes below carries no side.
     */
    public void onRecHeatSeconds(Boolean leftOrRight, int heatSeconds);
    public void onRecHeatMinutes(int heatMinutes);
}
