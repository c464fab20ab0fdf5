/*
 * Writes every cash-add log to realtime_addcash with no deduplication. It picks fixed positions
 * from the record and adds the logtime day. The 22 values returned by formatRealTimeLog must line
 * up one to one with the 22 columns named in getMySQLPreparedStatement.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.RealTimeLogHandlerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddcashLogHandler extends MySQLLogHandler {

    private final static String TABLE_NAME = "realtime_addcash";

    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fieldsList) {
        return true;
    }

    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fieldsList) {

        int logtimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        // getFieldIndex is 1-based here, hence the minus one. logday drops the dashes from the
        // date part.
        String logtime = fieldsList.get(logtimeIndex-1);
        String logday = logtime.split(" ")[0].replaceAll("-", "");

        String platform = fieldsList.get(6);
        String serverid = fieldsList.get(9);
        String channelid = fieldsList.get(7);
        // mac at position 12 is written to the deviceid column.
        String mac = fieldsList.get(12);
        String userid = fieldsList.get(14);
        String roleid = fieldsList.get(15);
        String rolelevel = fieldsList.get(16);
        // cashadd is read from 18 and totalcash from 17, while the output puts cashadd before
        // logday and totalcash after rolelevel.
        String cashadd = fieldsList.get(18);
        String totalcash = fieldsList.get(17);
        String yuanbaoadd = fieldsList.get(19);
        String flag = fieldsList.get(20);
        String viplevel = fieldsList.get(21);
        String addtype = fieldsList.get(22);
        String innerorderid = fieldsList.get(23);
        String outerorderid = fieldsList.get(24);
        String createtime = fieldsList.get(25);
        String productid = fieldsList.get(26);
        String addtionmount = fieldsList.get(27);
        // Position 28 is the highest read, so a record needs at least 29 fields or get throws
        // IndexOutOfBoundsException.
        String ip = fieldsList.get(28);
        String eventTime = fieldsList.get(10);

        // Changing this order without changing the column list writes values into the wrong
        // columns, because binding is positional.
        return new ArrayList<String>(Arrays.asList(logtime, eventTime, platform, serverid, channelid, mac, userid,
                cashadd,logday, roleid, rolelevel, totalcash, yuanbaoadd, flag,viplevel,addtype,innerorderid,
                outerorderid,createtime,productid,addtionmount,ip));
    }

    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getMySQLPreparedStatement(){
        return "insert into "+TABLE_NAME+" (logtime,eventtime,platform,serverid,channelid,deviceid,userid,cashadd,logday,roleid,rolelevel,totalcash,yuanbaoadd,flag,viplevel,addtype,innerorderid,outerorderid,createtime,productid,addtionmount,ip) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
