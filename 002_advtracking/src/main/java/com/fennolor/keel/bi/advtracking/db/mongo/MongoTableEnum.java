/*
 * Maps each string name to an enum constant and back: getName returns a constant's string, and
 * fromValue scans every constant for an exact match.
 */
package com.fennolor.keel.bi.advtracking.db.mongo;

public enum MongoTableEnum {


    IOS_BOOKING_CLICK("iosBookingClick"),
    ANDROID_BOOKING_CLICK("androidBookingClick"),
    ANDROID_UNION_BOOKING_CLICK("androidUnionBookingClick"),
    HARMONY_BOOKING_CLICK("harmonyBookingClick"),
    IOS_CLICK("iosClick"),
    ANDROID_CLICK("androidClick"),
    ANDROID_UNION_CLICK("androidUnionClick"),
    PC_CLICK("pcClick"),
    HARMONY_CLICK("harmonyClick"),
    CPA_CLICK("cpaClick"),
    IOS_ATTRIBUTION("iosAttribution"),
    ANDROID_ATTRIBUTION("androidAttribution"),
    PC_ATTRIBUTION("pcAttribution"),
    HARMONY_ATTRIBUTION("harmonyAttribution"),
    ASA_ATTRIBUTION("asaAttribution"),
    USER_ATTRIBUTION("userAttribution"),
    IOS_UNIQUE_DEVICE("iosUniqueDevice"),
    ANDROID_UNIQUE_DEVICE("androidUniqueDevice"),
    HARMONY_UNIQUE_DEVICE("harmonyUniqueDevice"),
    IOS_REINSTALL("iosReinstall"),
    CONVERSION_REGISTER("conversionRegister");


    /**
     * Every constant passes a non-null literal, so this field is never null.
     */
    private String name;

    MongoTableEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching is case-sensitive and walks the constants in declaration order; "pcClick" returns
     * PC_CLICK, but "PCClick" matches nothing.
     */
    public static MongoTableEnum fromValue(String value) {
        for (MongoTableEnum b : MongoTableEnum.values()) {
            // equals is called on the stored name, so a null value does not throw.
            if (b.name.equals(value)) {
                return b;
            }
        }
        // Returned for an unknown or null value, so callers must check for null.
        return null;
    }
}
