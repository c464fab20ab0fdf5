/*
 * A single constant whose getValue returns the claim type text Click, with that capitalisation.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * ASA 归因结果的 claimType
 */
public enum AsaClaimType {

    CLICK("Click");

    private final String value;

    AsaClaimType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
