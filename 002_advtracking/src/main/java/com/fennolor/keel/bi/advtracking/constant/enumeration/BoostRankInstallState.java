/*
 * Converts an integer install state into a constant: 0 is uninstalled, 1 is installed, and
 * anything else is unknown.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * install_state
 */
public enum BoostRankInstallState {

    UNINSTALL(0, "未安装"),
    INSTALL(1, "已安装"),
    UNKOWN(-1, "未知");


    private final Integer value;

    private final String desc;

    BoostRankInstallState(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Compares with equals on boxed Integers, so a null argument or an unlisted value such as 5
     * returns UNKOWN instead of null.
     */
    public static BoostRankInstallState fromValue(Integer value) {
        for (BoostRankInstallState enumObj : BoostRankInstallState.values()) {
            if (enumObj.value.equals(value)) {
                return enumObj;
            }
        }
        return UNKOWN;
    }

    public Integer getValue() {
        return value;
    }
}
