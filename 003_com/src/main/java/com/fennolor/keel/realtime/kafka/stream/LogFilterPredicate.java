/*
 * Decides for each split log record whether the stream keeps it: true keeps it, false drops it. A
 * record needs at least seven fields and a log type the handler manager is handling. Each
 * configured field of its log model is then checked in order, and most failed checks end the scan
 * at once. Each failed check is written to the filter logger with a numeric code. Any exception
 * during checking drops the record.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.RealTimeLogHandlerManager;
import com.fennolor.keel.realtime.RealTimeLoggerManager;
import com.fennolor.keel.realtime.model.FieldModule;
import com.fennolor.keel.realtime.model.FieldType;
import com.fennolor.keel.realtime.model.LogModule;
import com.fennolor.keel.realtime.model.ModeType;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.kafka.streams.kstream.Predicate;

/**
 * kafka KStream异常log过滤
 */
public class LogFilterPredicate implements Predicate<String, List<String>> {

    /**
     * An optional sign followed by digits; matches() requires the whole value to fit, so "12" and
     * "-3" pass while "", "1.5" and " 7" fail.
     */
    private final Pattern numberPattern = Pattern.compile("[+-]?[0-9]+$");

    @Override
    public boolean test(String logType, List<String> log) {
        // Any exception from the checks is logged here and drops the record, e.g. Long.parseLong
        // overflowing on a 20-digit value.
        try {
            return filterRules(log);
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error(String.format("LogFilterPredicate.test@other exception|log=%s", log), e);
            return false;
        }
    }

    /**
     * 过滤信息记录
     * 1001	字段数量不够
     * 2001	非空字段为空
     * 2002	检查类型为数值类型但却不可转成数值类型
     * 2003	字段值不符合规范（最大值最小值判定 枚举判定）
     * 2004 索引字段大于数据总字段数
     */
    private boolean filterRules(List<String> log) throws Exception {
        if (log.size() < 7) {
            // 字段数量不够
            RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,log=%s",
                    Config.getInstance().getProject(), 1001, log));
            return false;
        }
        int logTypeIndex = RealTimeLogHandlerManager.getInstance().getDefaultModelIndex("logtype");
        // The logtype index from the default model is one-based, hence the minus one.
        String logType = log.get(logTypeIndex - 1);
        // Log types that are not being handled are dropped without a filter-log entry.
        if (!RealTimeLogHandlerManager.getInstance().isHandling(logType)) {
            return false;
        }
        return !logAbandoned(logType, log);
    }

    /**
     * Returns true when the record must be dropped. A failed check returns that field's
     * isAbandoned flag, so a failure on a field that is not abandoned keeps the record and skips
     * all later fields.
     */
    private boolean logAbandoned(String logType, List<String> log) {
        LogModule logModel = RealTimeLogHandlerManager.getInstance().getLogModel(logType);
        if (logModel == null) {
            // log模版里没有的log类别，暂不做过滤
            return false;
        }
        int fieldsLength = log.size();
        List<FieldModule> filterFields = logModel.getFields();
        for (FieldModule field : filterFields) {
            // field.getIndex() is used as a zero-based position here; an index past the end is
            // logged as code 2004 and the record is kept.
            if (field.getIndex() >= fieldsLength) {
                RealTimeLoggerManager.filterLogger().warn(String.format("project=%s,code=%d,type=%s,log=%s,index=%d",
                        Config.getInstance().getProject(), 2004, logType, log, field.getIndex()));
                return false;
            }
            String content = log.get(field.getIndex());
            // An empty required field is logged as 2001 but drops the record only when abandoned;
            // otherwise the remaining checks for this field still run.
            if (field.isNotNull() && content.isEmpty()) {
                RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,log=%s",
                        Config.getInstance().getProject(), 2001, logType, log));
                if (field.isAbandoned()) {
                    return true;
                }
            }

            // Channel and platform values are checked by the handler manager whatever the field
            // type.
            if (field.getName().equals("channel") && !RealTimeLogHandlerManager.getInstance().validChannel(content)) {
                RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                        Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                return field.isAbandoned();
            }
            if (field.getName().equals("platform") && !RealTimeLogHandlerManager.getInstance().validPlatform(content)) {
                RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                        Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                return field.isAbandoned();
            }
            if (field.getType() == FieldType.INT) {
                // int类型的检查一下是否可转为数值类型
                if (!numberPattern.matcher(content).matches()) {
                    RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                            Config.getInstance().getProject(), 2002, logType, field.getName(), content, log));
                    return field.isAbandoned();
                }
                long numValue = Long.parseLong(content);
                switch (field.getMode()) {
                    // MAX and MIN check one bound each; RANGE below checks both, and values equal
                    // to a bound pass.
                    case MAX:
                        if (numValue > field.getRangeMax()) {
                            RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                                    Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                            return field.isAbandoned();
                        }
                        break;
                    case MIN:
                        if (numValue < field.getRangeMin()) {
                            RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                                    Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                            return field.isAbandoned();
                        }
                        break;
                    case ENUM:
                        if (!field.getValues().contains(content)) {
                            RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                                    Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                            return field.isAbandoned();
                        }
                        break;
                    case EXCLUDE:
                        if (field.getValues().contains(content)) {
                            RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                                    Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                            return field.isAbandoned();
                        }
                        break;
                    case AND:
                        // Flags the value if all bits of any listed mask are set: with masks
                        // ["4"], 6 is flagged because 6 & 4 == 4, while 3 passes because 3 & 4 ==
                        // 0.
                        for (String value : field.getValues()) {
                            int andValue = Integer.parseInt(value);
                            if ((numValue & andValue) == andValue) {
                                RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,andValue=%s,log=%s",
                                        Config.getInstance().getProject(), 2003, logType, field.getName(), content, andValue, log));
                                return field.isAbandoned();
                            }
                        }
                        break;
                    case RANGE:
                        if (numValue > field.getRangeMax() || numValue < field.getRangeMin()) {
                            RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                                    Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                            return field.isAbandoned();
                        }
                }
            } else if (field.getMode() == ModeType.ENUM) {
                if (!field.getValues().contains(content)) {
                    RealTimeLoggerManager.filterLogger().info(String.format("project=%s,code=%d,type=%s,name=%s,value=%s,log=%s",
                            Config.getInstance().getProject(), 2003, logType, field.getName(), content, log));
                    return field.isAbandoned();
                }

            }

        }
        // Every field passed or did not end the scan, so the record is kept.
        return false;
    }

}
