/*
 * Creates and hands out one sensor object per type (Wi-Fi, BLE, motion, OS location, magnetometer,
 * cell ID, cell info) and lets a logger switch them on or off. Sensors are created lazily on two
 * paths that share the same fields: create() builds them with the caller's observer, and
 * updateSensorsFromLogger() builds any missing ones with no observer. Whichever path runs first
 * builds the instance, and the other only rebinds or dispatches to it. The Wi-Fi and BLE sensors
 * report back through onModelUpdated, which forwards access-point and beacon counts to the
 * listener given to setLocationListener.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.models.BinaryPayload;
import com.telmeno.models.BeaconPacket;
import com.telmeno.models.SensorListener;
import com.telmeno.models.WifiScanResults;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.controllers.WakeUpScanController;
import com.telmeno.sensors.BleSensor;
import com.telmeno.sensors.BleSensor43;
import com.telmeno.sensors.CellInfoSensor;
import com.telmeno.sensors.MagnetoSensor;
import com.telmeno.sensors.MemsSensor;
import com.telmeno.sensors.OsLocationSensor;
import com.telmeno.sensors.WifiCellIdSensor;
import com.telmeno.sensors.WifiSensor;

import java.util.ArrayList;

public class SensorProxyManager extends ISensorProxyFactory implements SensorListener {

    /**
     * The sensor fields stay null until one of the two creation paths fills them. They are never
     * cleared afterwards, so later calls reuse the same instances.
     */
    protected WifiSensor wifiSensor;
    protected BleSensor bleSensor;
    protected MemsSensor memsSensor;
    protected OsLocationSensor locosSensor;
    protected MagnetoSensor memsMagnetoSensor;
    protected WifiCellIdSensor cellIdSensor;
    protected CellInfoSensor cellInfoSensor;
    private ContextWrapper context;
    private LoggerNaoLocationListener locationListener;


    /**
     * Serializes onModelUpdated so that count notifications reach the location listener one at a
     * time.
     */
    private Object lock = new Object();

    public SensorProxyManager(ContextWrapper context)
    {
        this.context = context;
    }

    /**
     * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted, checked on the application context; if
     * either one is missing the result is false.
     */
    private boolean hasBluetoothPermission(ContextWrapper context)
    {
        int permBluetooth =context.getApplicationContext().checkCallingOrSelfPermission("android.permission.BLUETOOTH");
        int permBluetoothAdmin = context.getApplicationContext().checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN");

        return permBluetooth == PackageManager.PERMISSION_GRANTED && permBluetoothAdmin == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Builds a BleSensor43 only on API 18 (JELLY_BEAN_MR2) or later. When LE is unsupported it
     * returns false, but bleSensor still holds the new instance, so later null checks see a sensor
     * that has no listener.
     */
    private boolean initBleSensor(ContextWrapper context, ISensorObserver observer)
    {
        if(!hasBluetoothPermission(context))
        {   //-------------- Check BlueTooth availability --------------------
            Log.alwaysWarn(SensorProxyManager.class.getName(), "BLUETOOTH permission not granted to the given package ...");
            return false;
        }

        int currentApiVersion = Build.VERSION.SDK_INT ;
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {

            Log.alwaysWarn(SensorProxyManager.class.getName(), "Device on version >= 4.3  -> Create BleSensor43");
            bleSensor = new BleSensor43(context,observer);

            if(bleSensor.isBleSupported()) return true;

            Log.alwaysWarn(SensorProxyManager.class.getName(), "BlueTooth LE not suported for this device: "+Build.MODEL);
            return false;
        }

        Log.alwaysWarn(SensorProxyManager.class.getName(), "BlueTooth not started for this android version : "+currentApiVersion);
        return false;
    }


    /**
     * Fills only the fields that are still null, with no observer, and attaches this manager as
     * listener to the Wi-Fi and BLE sensors. The order matters because the magnetometer is built
     * from memsSensor.
     */
    private void initSensors()
    {
        if(wifiSensor == null)
        {
            wifiSensor = new WifiSensor(context,null,false);
            wifiSensor.setListener(this);
        }

        // The listener is attached only when initBleSensor returns true. If the permission check
        // failed, bleSensor stays null.
        if(bleSensor == null)
            if(initBleSensor(context, null))
                bleSensor.setListener(this);

        if(memsSensor == null)
            memsSensor = new MemsSensor(context,null);

        if(locosSensor == null)
            locosSensor = new OsLocationSensor(context,null);

        // MagnetoSensor receives memsSensor instead of an observer, so this step must stay after
        // the motion sensor is created.
        if(memsMagnetoSensor == null)
            memsMagnetoSensor = new MagnetoSensor(context,memsSensor);

        if(cellIdSensor == null)
            cellIdSensor = new WifiCellIdSensor(context,null);
        if(cellInfoSensor == null)
            cellInfoSensor = new CellInfoSensor(context,null);

    }


    /**
     * May be set to null; onModelUpdated checks for null before each notification.
     */
    public void setLocationListener(LoggerNaoLocationListener locationListener)
    {
        this.locationListener = locationListener;
    }




    /**
     *  Start or stop all Sensors that we want .....
     * @param wifiEnabled
     * @param bleEnabled
     * @param memsEnabled
     * @param osLocationEnabled
     */
    public void updateSensorsFromLogger(boolean wifiEnabled, boolean bleEnabled,boolean memsEnabled, boolean osLocationEnabled)
    {
        //make sur sensors are created otherwise create them
        initSensors();
        // For each sensor, a first argument of 0 is paired with the start log and 1 with the stop
        // log. Cell ID follows the Wi-Fi flag, the magnetometer follows the mems flag, and cell
        // info follows the BLE flag. After initSensors, only bleSensor can still be null here.
        if(cellIdSensor != null && wifiEnabled)
        {
            cellIdSensor.dispatchStatus(0,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting wifi cell-d sensors from logger .....");
        }
        else if(cellIdSensor != null && wifiEnabled == false)
        {
            cellIdSensor.dispatchStatus(1,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping wifi cell-d sensors from logger .....");
        }

        if(wifiSensor != null && wifiEnabled)
        {
            wifiSensor.dispatchStatus(0,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting wifi sensors from logger .....");
        }
        else if(wifiSensor != null && wifiEnabled == false)
        {
            wifiSensor.dispatchStatus(1,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping wifi sensors from logger .....");
        }

        if(bleSensor != null && bleEnabled)
        {
            bleSensor.dispatchStatus(0,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting ble sensors from logger .....");
        }
        else if(bleSensor != null && bleEnabled == false)
        {
            bleSensor.dispatchStatus(1,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping ble sensors from logger .....");
        }

        if(locosSensor != null && osLocationEnabled)
        {
            locosSensor.dispatchStatus(0, 1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting locos sensors from logger .....");
        }
        else if(locosSensor != null && osLocationEnabled == false)
        {
            locosSensor.dispatchStatus(1, 1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping locos sensors from logger .....");
        }

        if(memsSensor != null && memsEnabled)
        {
            memsSensor.dispatchStatus(0,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting mems sensors from logger .....");
        }
        else if(memsSensor != null && memsEnabled == false)
        {
            memsSensor.dispatchStatus(1,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping mems sensors from logger .....");
        }

        if(memsMagnetoSensor != null && memsEnabled)
        {
            memsMagnetoSensor.dispatchStatus(0,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting mems magneto sensors from logger .....");
        }
        else if(memsMagnetoSensor != null && memsEnabled == false)
        {
            memsMagnetoSensor.dispatchStatus(1,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping mems magneto sensors from logger .....");
        }
        // Cell info has no flag of its own and is switched together with BLE.
        if(cellInfoSensor != null && bleEnabled)
        {
            cellInfoSensor.dispatchStatus(0,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting cell info sensors from logger .....");
        }
        else if(cellInfoSensor != null && bleEnabled == false)
        {
            cellInfoSensor.dispatchStatus(1,1);
            Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping cell info sensors from logger .....");
        }
    }


    /**
     * If no BLE sensor exists yet, the map is dropped rather than kept for later.
     */
    @Override
    public void setUuidMap(UuidMap map)
    {
        if(bleSensor != null)
            bleSensor.setUuidMap(map);
    }

    /**
     * Like setUuidMap, this does nothing until a BLE sensor has been created.
     */
    @Override
    public void bleResetEnabled(boolean bEnabled)
    {
        if(bleSensor != null) {
            bleSensor.setResetEnabled(bEnabled);
        }
    }

    /**
     * Acquires the lock when enabled is false, or below Android O while inside an OS geofence, or
     * on O and later while inside a beacon region. Example: enabled true on API 26 outside any
     * beacon region acquires nothing.
     */
    @Override
    public void requestWakelock(boolean enabled)
    {
        if (enabled == false || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O  && AndroidGeofencingService.isInsideOSGeofence(context))
                             || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && WakeUpScanController.isInsideBeaconRegion(context)))
            NaoServiceManager.acquireWakeLock(context.getApplicationContext());
    }



    /**
     * Releases when enabled is false, on every call from O onward, or below O while outside the OS
     * geofence. Example: enabled true on API 25 inside the geofence keeps the lock.
     */
    @Override
    public void releaseWakelock(boolean enabled)
    {
        if (enabled == false || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O  && !AndroidGeofencingService.isInsideOSGeofence(context))
                             || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NaoServiceManager.releaseWakeLock();
    }

    /**
     * Each case reuses the existing instance and rebinds its observer, or else constructs the
     * sensor with the observer. Unknown types log a warning and return null.
     */
    @Override
    public ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer)
    {
        Log.restricted(SensorProxyManager.class.getName(), "Create ISensorProxy from native : "+sensorType);

        switch(sensorType) {

            case WIFI:
                if(wifiSensor == null)  wifiSensor = new WifiSensor(context,observer,false);
                else wifiSensor.setObserver(observer);

                wifiSensor.setListener(this);
                return wifiSensor;

            case BLE:
                if(bleSensor == null)
                {
                    // Returns null to the caller when the permission check fails.
                    if(initBleSensor(context, observer)) bleSensor.setListener(this);
                }
                else
                {
                    bleSensor.setObserver(observer);
                    bleSensor.setListener(this);
                }
                // Cell info is created here with no observer so that the logger path can also
                // switch it through the BLE flag.
                if (cellInfoSensor == null)
                    cellInfoSensor = new CellInfoSensor(context,null);

                return bleSensor;

            case MEMS:
                if(memsSensor == null) memsSensor = new MemsSensor(context,observer);
                else memsSensor.setObserver(observer);

                return memsSensor;

            case LOCOS:
                if(locosSensor == null) locosSensor = new OsLocationSensor(context,observer);
                else locosSensor.setObserver(observer);

                return locosSensor;

            case MEMS_MAGNETO:
                // A new magnetometer is built from memsSensor and ignores the given observer; the
                // observer is applied only when an instance already exists. If memsSensor is still
                // null, null is passed.
                if(memsMagnetoSensor == null) memsMagnetoSensor = new MagnetoSensor(context,memsSensor);
                else memsMagnetoSensor.setObserver(observer);

                return memsMagnetoSensor;

            case CELLID:
                if(cellIdSensor == null) cellIdSensor = new WifiCellIdSensor(context,observer);
                else cellIdSensor.setObserver(observer);
                return  cellIdSensor;
            case CELLINFO:
                if(cellInfoSensor == null) cellInfoSensor = new CellInfoSensor(context,observer);
                else cellInfoSensor.setObserver(observer);
                return  cellInfoSensor;
            default:
                Log.alwaysWarn(SensorProxyManager.class.getName(), "sensorType problem ...");
                return null;
        }
    }


    @Override
    public void setBLEDevicesScanFilter(ArrayList<String> devicesList)
    {
        // devicesList must be non-null whenever a BLE sensor exists, because its size is logged
        // before the filters are set.
        if(bleSensor != null)
        {
            Log.alwaysWarn("SCANFILTER", "size: " + devicesList.size());
            bleSensor.setScanFilters(devicesList);
        }
    }

    /**
     * Logging start and stop events are ignored here.
     */
    @Override
    public void onLoggingChanged(boolean isStarted) {
    }



    /**
     * Forwards the number of Wi-Fi access points or BLE beacons to the logger listener.
     * @param dataModel
     */
    @Override
    public void onModelUpdated(BinaryPayload dataModel) {
        synchronized (lock)
        {
            // Uses exact class comparison, so subclasses of WifiScanResults or BeaconPacket fall
            // through without a notification.
            if(dataModel.getClass() == WifiScanResults.class)
            {
                int nbWifiAp = ((WifiScanResults) dataModel).size();
                if(locationListener != null) locationListener.NotifyWifiAPsNumberUpdate(nbWifiAp);
            }
            else if(dataModel.getClass() == BeaconPacket.class)
            {
                // The beacon count comes from the packet's record count, not from a list size.
                int nbBleAp = ((BeaconPacket) dataModel).getRecordCount();

                if(locationListener != null) locationListener.NotifyBleBeaconsNumberUpdate(nbBleAp);
            }
        }
    }

    /**
     * Quits the loopers of the Wi-Fi, BLE, OS location, motion and magnetometer sensors. The cell
     * ID and cell info sensors are left running, and no field is reset.
     */
    public void stopSensors()
    {
        if(wifiSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit wifi sensor  .....");
            wifiSensor.quitLooper();
        }
        if(bleSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit ble sensor  .....");
            bleSensor.quitLooper();
        }
        if(locosSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit osloc sensor  .....");
            locosSensor.quitLooper();
        }
        if(memsSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit mems sensor  .....");
            memsSensor.quitLooper();
        }
        if(memsMagnetoSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit mems magneto sensor  .....");
            memsMagnetoSensor.quitLooper();
        }
    }

    /**
     * Returns null when BLE was never created because the permission was missing.
     */
    public BleSensor getBleSensor()
    {
        return bleSensor;
    }
}
