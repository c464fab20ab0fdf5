/*
 * Handles role login logs bound for rolelogin_kudu, with the same shape as the reinstall handler.
 * No record is filtered out. Formatting reorders the list so the logtime date comes first and
 * logid second. No timezone expansion takes place.
 */
package com.fennolor.keel.realtime.handler.kudu;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.Collections;
import java.util.List;

public class RoleloginLogHandler implements KuduLogHandler {

    private final static String TABLE_NAME = "rolelogin_kudu";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {
        // 实时
        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // Subtracting one turns the index from getFieldIndex into a list position. dt is
        // everything before the first space of logtime.
        String logtime = fieldsList.get(logtimeIndex-1);
        String dt = logtime.split(" ")[0];
        //获取logid并移除(logid放到最前面)
        int logidIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logid");
        // Fields after logid shift left by one on removal. The two front inserts then shift
        // everything right, so the list is returned mutated in place with dt and logid leading.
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
