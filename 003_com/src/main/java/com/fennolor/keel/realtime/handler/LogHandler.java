package com.fennolor.keel.realtime.handler;

import java.util.List;

/***
 * 实时数据处理Interface
 */
public interface LogHandler {

    /***
     * 实时数据去重
     * @param logType logType
     * @param logFields 格式化之后的日志
     * @return 是否通过了去重(true 通过; false 未通过，丢弃数据)
     */
    boolean distinctRealTimeLog(String logType, List<String> logFields);

    /***
     * 实时数据格式化处理
     * @param logType logType
     * @param logFields logFields
     * @return 最终入库数据
     */
    List<String> formatRealTimeLog(String logType, List<String> logFields);

    /***
     * 实时落表名
     * @return 表名
     */
    String getRealTimeLogTableName();


}
