/*
 * Collects cell tower readings and serializes them into one binary packet. The packet starts with
 * a header of total size and cell count. Each cell follows as a timestamp, a registration byte, a
 * field count and tagged, length-prefixed fields. computeSize predicts the byte count from the
 * rules toByteArray uses when writing, and any mismatch is logged afterwards. addCellInfos
 * converts platform cell objects into CellRecord entries, and toString dumps them to the log.
 */
package com.telmeno.models;

import android.os.Build;
import android.telephony.CellInfo;

import androidx.annotation.RequiresApi;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CellInfoList extends BinaryPayload {
    private List<CellRecord> cells = new ArrayList<>();
    public CellInfoList(){
        clear();
    }

    public void clear(){
        if ( cells != null )
            cells.clear();
    }

    public int computeSize() {
        int size = 4; // size + cell count
        // Each cell costs 36 bytes before its optional strings: 15 for the timestamp,
        // registration, field count and signal field, and 7 for each of the three integer fields.
        // An LTE cell with a five-character operator adds 6 + 8, so a one-cell list is 4 + 36 + 14
        // = 54 bytes.
        for (CellRecord cell : cells) {
            size += 8 + 1 + 1 + 1 + 2 + 2    // timestamp + reg_status + field count + signal strength tag, length and value
                    +1+2+4 // cell_cid
                    +1+2+4 // cell_psc
                    +1+2+4; // cell_uarfcn

            if (cell.networkType != null && !cell.networkType.equalsIgnoreCase(""))
                size += 1 + 2 + cell.networkType.length();

            if (cell.operator != null && !cell.operator.equalsIgnoreCase(""))
                size += 1 + 2 + cell.operator.length();
        }
        return size;
    }

    public int getCellCount(){
        return cells == null ? 0 : cells.size();
    }

    public byte[] toByteArray() {
        int size = computeSize();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(size);
            dos.writeShort(getCellCount());
            for (CellRecord rec : cells) {
                dos.writeLong(rec.timestamp);
                dos.writeByte(rec.registered ? 1 : 0);

                // Four fields are always written (signal strength, cell id, physical id and
                // channel), and each non-empty string adds one.
                int fieldCount = 4;
                if (rec.operator != null && !rec.operator.equalsIgnoreCase(""))
                    fieldCount++;
                if (rec.networkType != null && !rec.networkType.equalsIgnoreCase(""))
                    fieldCount++;

                dos.writeByte(fieldCount);

                dos.writeByte(1);
                dos.writeShort(2);
                // Written without its sign, so -95 dBm goes out as 95.
                dos.writeShort(Math.abs(rec.signalStrength));

                dos.writeByte(3);
                dos.writeShort(4);
                dos.writeInt(rec.cellId);

                dos.writeByte(4);
                dos.writeShort(4);
                dos.writeInt(rec.physicalCellId);

                dos.writeByte(5);
                dos.writeShort(4);
                dos.writeInt(rec.channel);

                // writeBytes keeps the low byte of each char, which is why computeSize can count
                // length() characters as bytes.
                if (rec.networkType != null && !rec.networkType.equalsIgnoreCase("")) {
                    dos.writeByte(2);
                    dos.writeShort(rec.networkType.length());
                    dos.writeBytes(rec.networkType);
                }

                if (rec.operator != null && !rec.operator.equalsIgnoreCase("")) {
                    dos.writeByte(6);
                    dos.writeShort(rec.operator.length());
                    dos.writeBytes(rec.operator);
                }
            }
            // Same consistency check as the other payloads; the bytes are returned even on a
            // mismatch.
            if (dos.size() != size)
                Log.alwaysWarn(getClass().getName(), " We only send " + dos.size() + "/" + size + " bytes, something's wrong!");
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean addCellInfos(List<CellInfo> cells) {
        for (CellInfo cell : cells) {
            this.cells.add(new CellRecord(cell));
        }
        return this.cells.size() > 0;
    }

    // for logging...
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public String toString(){
        // Logs the count and one line per cell at warning level, then returns an empty string, so
        // calling it is useful only for the log output.
        int cellListSize = this.cells.size();
        Log.alwaysWarn(CellInfoList.class.getSimpleName(),"CellInfoList number : " + cellListSize);
        for ( CellRecord rec : this.cells)
            Log.alwaysWarn(CellInfoList.class.getSimpleName(),
                    "CellInfo : [" + rec.networkType + "] :  id:" + rec.cellId + " psc:" +
                            rec.physicalCellId + " [" +rec.signalStrength+ "dbm]..."+"Reigstred : " + rec.registered);

        return "";
    }
}
