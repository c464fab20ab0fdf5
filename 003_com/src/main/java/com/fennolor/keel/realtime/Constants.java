package com.fennolor.keel.realtime;

public class Constants {

    // Log File Error

    // 日志列字段数错误
    public static final int ERROR_FIELD_NUM = 1001;
    // 日志类型定义记录错误
    public static final int ERROR_LOGTYPE_DEFINE = 1002;

    // Log Producer Error

    // 日志描述部分不存在
    public static final int ERROR_FIELD_EMPTY = 2001;
    // 未找到日志类型定义
    public static final int ERROR_FIELD_DEFINE = 2002;
    // 日志类型定义中列定义不规范
    public static final int ERROR_FIELD_VALUE = 2003;
    // 列索引出现负值
    public static final int ERROR_FIELD_INDEX = 2004;
}
