/*
 * Filters SDK step-report logs for sdksteplogreport_kudu, keeping only those whose step code is in
 * the configured SDK set. Kept records are reshaped in place, with the logtime date first and
 * logid second. No timezone expansion is done.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

public class SdkSteplogreportLogHandler implements KuduLogHandler {

    private final static String TABLE_NAME = "sdksteplogreport_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        // The step code comes from fixed position 11 rather than a lookup by name. A list of
        // twelve or fewer fields throws IndexOutOfBoundsException here.
        String stepCode = fieldsList.get(11);
        if(!Config.getInstance().containSdkStepLogReportStepCode(stepCode)) {
            return false;
        }
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {
        // 实时
        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logtime = fieldsList.get(logtimeIndex-1);
        String dt = logtime.split(" ")[0];
        //获取logid并移除(logid放到最前面)
        int logidIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        // logtime is read before logid is removed, so its index is still valid. The net change is
        // one removal and two front inserts, leaving the list one element longer.
        String logid = fieldsList.remove(logidIndex-1);
        fieldsList.add(0, logid);
        fieldsList.add(0, dt);
        return fieldsList;
    }

    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    @Override
    public boolean needMultiTimezone() {
        return false;
    }

    @Override
    public List<List<String>> convertLogTime(List<String> args) {
        return Collections.emptyList();
    }
}
