/*
 * Handles tutorial-step log records for realtime_steplogreport, keeping a record only when its
 * step code is configured and its device string is new to that day's Redis set.
 * distinctRealTimeLog checks two Config settings, then uses Redis sets keyed by day (and by
 * timezone when multi-timezone is configured) to remember which device strings were seen,
 * returning true only when it added a member. formatRealTimeLog builds the ten insert values,
 * reading serverid from position 10 and the device from position 9, unlike the other handlers.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RedisClientManager;
import com.fennolor.keel.realtime.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 教学引导日志数据处理
 *
 */
public class StepLogReportLogHandler extends MySQLLogHandler {

    private static final String TABLE_NAME = "realtime_steplogreport";

    /**
     * Suffix of every Redis set key built in distinctRealTimeLog, placed after the date part and
     * getRedisSaveKey().
     */
    private static final String REDIS_ACTIVE_KEY = "_deviceactive_userid";

    /**
     * 当前教学引导日志表名
     *
     * @return
     */
    @Override
    public String getRealTimeLogTableName() {
        return TABLE_NAME;
    }

    /**
     * 返回MySQL的PreparedStatement语句
     *
     * @return
     */
    @Override
    public String getMySQLPreparedStatement() {
        return "insert into " + getRealTimeLogTableName() + " (logtime,eventtime,dtimezone,platform,serverid,channelid,deviceid,stepcode,logday,ip) values (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * 教学引导日志数据是否需要去重
     * @param logType
     * @param fields
     * @return
     */
    @Override
    public boolean distinctRealTimeLog(String logType, List<String> fields) {

        // 获取同设备同IP入库配置
        String allIpIntoMysql = Config.getInstance().getAllIpIntoMysql();
        // 同设备下所有IP的日志都会入库
        if(!"true".equalsIgnoreCase(allIpIntoMysql)) {
            // Any value other than "true" (case ignored), including null, rejects every record
            // before Redis is touched.
            return false;
        }

        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        String platform = fields.get(6);
        // Position 10 is serverid and position 9 the device here, the same positions
        // formatRealTimeLog uses.
        String serverId = fields.get(10);
        String channelId = fields.get(7);
        String mac = fields.get(9);
        // 步骤ID
        String stepCode = fields.get(11);
        String clientIp = fields.get(24);
        // 只有配置文件中配置过stepcode，才将stepcode数据进入到mysql数据库
        boolean stepCodeConfigured = Config.getInstance().containStepLogReportStepCode(stepCode);
        // An unconfigured step code returns false without writing to Redis, so the same device can
        // still be recorded later with a configured step.
        if(!stepCodeConfigured) {
            return false;
        }

        // 当且仅当配置了多时区配置，才按多时区计算
        String multiTimezone = Config.getInstance().getMultiTimezone();
        // Multi-timezone mode is used only when the setting has non-blank text.
        if (multiTimezone != null && !multiTimezone.trim().isEmpty() && !"".equals(multiTimezone)) {
            // Position 1 is parsed as epoch seconds (multiplied by 1000 below); non-numeric text
            // throws NumberFormatException.
            long eventTime = Long.parseLong(fields.get(1));
            int n = 0;
            String[] timeZoneArray = multiTimezone.split(",");
            for (String timezone : timeZoneArray) {
                // Each comma-separated entry must parse as an int with no spaces; with "8,-5" two
                // keys are built, each starting with the event's yyyyMMdd date in that zone
                // followed by the zone itself.
                String redisKey = DateUtils.formatTimeWithTimezone(eventTime * 1000, "yyyyMMdd", Integer.parseInt(timezone))
                        + "_" + timezone + "_" + RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
                // Parts are joined without separators, and in this branch include the client IP,
                // so the same device seen from two IPs makes two members.
                String redisValue = platform + serverId + channelId + mac + clientIp;
                if (!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
                    RedisClientManager.getInstance().setSet(redisKey, redisValue);
                    n++;
                }
            }
            // True when the value was new in at least one zone's set; with "8,-5", a record
            // already seen under 8 but not under -5 is still kept.
            return n > 0 ? true : false;
        } else {
            // Without timezones the key uses logDay taken from logtime rather than the event time,
            // and the value below leaves out the IP.
            String redisKey = logDay + "_" + RedisClientManager.getInstance().getRedisSaveKey() + REDIS_ACTIVE_KEY;
            String redisValue = platform + serverId + channelId + mac;
            if (!RedisClientManager.getInstance().isSetMember(redisKey, redisValue)) {
                RedisClientManager.getInstance().setSet(redisKey, redisValue);
                return true;
            }
            return false;
        }
    }

    /**
     * 格式化教学引导日志数据
     *
     * @param logType
     * @param fields
     * @return
     */
    @Override
    public List<String> formatRealTimeLog(String logType, List<String> fields) {
        int logTimeIndex = RealTimeLogHandlerManager.getInstance().getFieldIndex(logType, "logtime");
        String logTime = fields.get(logTimeIndex - 1);
        String logDay = logTime.split(" ")[0].replaceAll("-", "");
        String eventTime = fields.get(1);
        String dTimezone = fields.get(2);
        String platform = fields.get(6);
        // 注意教学引导serverid字段下标为10
        String serverId = fields.get(10);
        String channelId = fields.get(7);
        String deviceId = fields.get(9);
        String stepCode = fields.get(11);
        String clientIp = fields.get(24);
        // The order matches the ten columns of getMySQLPreparedStatement; position 24 is the
        // highest read, so fields need at least 25 entries.
        return new ArrayList<>(Arrays.asList(logTime, eventTime, dTimezone, platform, serverId, channelId, deviceId, stepCode, logDay, clientIp));
    }


}
