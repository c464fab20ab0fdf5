package com.fennolor.keel.realtime.model;

public enum ModeType {
    NONE,           //无过滤模式
    RANGE,          //范围过滤
    MIN,            //最值过滤，大于可以通过
    MAX,            //最值过滤，小于可以通过
    ENUM,           //字段属于枚举值中的一个
    AND,            //多个字段，逻辑与，必须所有字段通过
    /**
     * Has no comment of its own; its use is not visible here.
     */
    EXCLUDE;
}
