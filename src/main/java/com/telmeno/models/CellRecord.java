/*
 * Holds one cell tower reading as plain public fields, filled either with empty defaults or from a
 * platform CellInfo. The CellInfo constructor recognizes WCDMA, LTE and GSM cells. It reads
 * identity and signal values only where the running API level offers them, and leaves the rest at
 * their defaults. CellInfoList reads these fields to build its binary packet.
 */
package com.telmeno.models;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import androidx.annotation.RequiresApi;

public class CellRecord {
    /**
     * Capture time in milliseconds since the epoch, taken when the record is built rather than
     * from the cell info.
     */
    public long timestamp;

    public boolean registered;
    public String operator;
    /**
     * dBm value from the platform, normally negative; CellInfoList writes its absolute value.
     */
    public int signalStrength;
    /**
     * UARFCN for WCDMA or EARFCN for LTE; GSM cells leave it 0.
     */
    public int channel;
    public int cellId;
    public int physicalCellId;

    public static String TYPE_WCDMA = "WCDMA";
    public static String TYPE_GSM = "GSM";
    public static String TYPE_LTE = "LTE";

    public String networkType;

    /**
     * Uses empty strings rather than null; CellInfoList leaves both out of the packet either way.
     */
    public CellRecord(){
        timestamp = 0;
        operator = "";
        signalStrength = 0;
        networkType = "";
        registered = false;
        channel = 0;
        cellId = 0;
        physicalCellId = 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CellRecord(CellInfo cellInfo){
        timestamp = System.currentTimeMillis();
        registered = cellInfo.isRegistered();

        if ( cellInfo instanceof CellInfoWcdma){
            networkType = TYPE_WCDMA;

            CellInfoWcdma cellInfoWdcma= (CellInfoWcdma)cellInfo;

            CellIdentityWcdma cellIdentityWcdma = null;
            // Identity and signal are read only from API 18; below that the ids and signal stay 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();

                cellId = cellIdentityWcdma.getCid();
                physicalCellId = cellIdentityWcdma.getPsc();

                // The channel getter is used only from API 24, so older devices report channel 0.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    channel = cellIdentityWcdma.getUarfcn();

                CellSignalStrengthWcdma signalStrengthWcdma = cellInfoWdcma.getCellSignalStrength();
                signalStrength = signalStrengthWcdma.getDbm();
            }


            // The identity is non-null here because API 28 also passed the API 18 branch above;
            // before API 28 operator stays null.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                operator = cellIdentityWcdma.getMobileNetworkOperator();

        }else if ( cellInfo instanceof CellInfoLte){
            networkType = TYPE_LTE;

            CellInfoLte cellInfoLte= (CellInfoLte)cellInfo;

            CellIdentityLte cellIdentityLte = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();

                cellId = cellIdentityLte.getCi();
                physicalCellId = cellIdentityLte.getPci();

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    channel = cellIdentityLte.getEarfcn();

                CellSignalStrengthLte signalStrengthLte = cellInfoLte.getCellSignalStrength();
                signalStrength = signalStrengthLte.getDbm();
            }

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                operator = cellIdentityLte.getMobileNetworkOperator();
        }else if(cellInfo instanceof CellInfoGsm){
            networkType = TYPE_GSM;

            CellInfoGsm cellInfoGsm= (CellInfoGsm)cellInfo;

            CellIdentityGsm cellIdentityGsm = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();

                cellId = cellIdentityGsm.getCid();
                // GSM records take getPsc as the physical id and never set a channel.
                physicalCellId = cellIdentityGsm.getPsc();

                CellSignalStrengthGsm signalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                signalStrength = signalStrengthGsm.getDbm();
            }

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                operator = cellIdentityGsm.getMobileNetworkOperator();
        }
    }

}
