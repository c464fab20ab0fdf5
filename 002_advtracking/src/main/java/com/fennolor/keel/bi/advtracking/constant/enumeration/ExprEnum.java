/*
 * Names the comparison operators a condition can use, keyed by the short value and keeping the
 * symbol as desc.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 条件表达式
 */
public enum ExprEnum {

    LT("lt", "<"),

    GT("gt", ">"),

    LE("le", "<="),

    GE("ge", ">="),

    EQ("eq", "==");

    private final String value;

    private final String desc;

    ExprEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns null for an unknown or null value, so gt resolves to GT but neither GT nor > does.
     */
    public static ExprEnum fromValue(String value) {
        for (ExprEnum expr : ExprEnum.values()) {
            if (expr.value.equals(value)) {
                return expr;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
