/*
 * Stand-in for the vendor device SDK's AuditLog: it logs the actions taken through the
 * stand-in SDK (see com.sec.enterprise.knox.DeviceModel) and dumps them, gzipped, to a file.
 */
package com.sec.enterprise.knox.auditlog;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.sec.enterprise.knox.DeviceModel;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

public class AuditLog {
    static final String PERMISSION = "android.permission.sec.MDM_AUDIT_LOG";
    static final int MAXIMUM_LOG_SIZE = 1024 * 1024;

    public static AuditLog getInstance(Context context) {
        return new AuditLog();
    }

    public boolean isAuditLogEnabled() {
        DeviceModel.enforce(PERMISSION);
        return DeviceModel.auditEnabled;
    }

    public boolean enableAuditLog() {
        DeviceModel.enforce(PERMISSION);
        DeviceModel.auditEnabled = true;
        DeviceModel.audit("audit log enabled");
        return true;
    }

    public boolean disableAuditLog() {
        DeviceModel.enforce(PERMISSION);
        DeviceModel.audit("audit log disabled");
        DeviceModel.auditEnabled = false;
        return true;
    }

    /** Bytes of the log as text. */
    public int getCurrentLogFileSize() {
        DeviceModel.enforce(PERMISSION);
        int size = 0;
        synchronized (DeviceModel.class) {
            for (Object[] entry : DeviceModel.auditEntries)
                size += line(entry).length();
        }
        return size;
    }

    public int getMaximumLogSize() {
        DeviceModel.enforce(PERMISSION);
        return MAXIMUM_LOG_SIZE;
    }

    /**
     * Writes the entries from begin to end (msec) that match the filter regex (all when null),
     * then announces the dump with mdm.intent.action.dump.audit.log.result.
     */
    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor file) {
        DeviceModel.enforce(PERMISSION);
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(file)), "UTF-8")) {
            synchronized (DeviceModel.class) {
                for (Object[] entry : DeviceModel.auditEntries) {
                    long time = (Long) entry[0];
                    String line = line(entry);
                    if (time >= begin && time <= end && (filter == null || line.matches("(?s).*(" + filter + ").*")))
                        out.write(line);
                }
            }
        } catch (Exception e) {
            return false;
        }
        DeviceModel.broadcast(new Intent("mdm.intent.action.dump.audit.log.result"));
        return true;
    }

    private static String line(Object[] entry) {
        return entry[0] + " " + entry[1] + "\n";
    }
}
