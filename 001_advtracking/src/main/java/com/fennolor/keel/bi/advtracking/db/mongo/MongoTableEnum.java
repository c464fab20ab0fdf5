/*
 * Names the Mongo collections in use, and fromValue maps a stored collection name back to its
 * constant.
 */
package com.fennolor.keel.bi.advtracking.db.mongo;

/**
 * mongo表名
 */
public enum MongoTableEnum {

    /**
     * android真实设备
     */
    ANDROID_UNIQUE_DEVICE("androidUniqueDevice")
    ;

    private String name;

    MongoTableEnum(String name)
    {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public static MongoTableEnum fromValue(String value)
    {

        for(MongoTableEnum b: MongoTableEnum.values()){
            // Exact, case-sensitive match; an unknown or null value returns null.
            if(b.name.equals(value)){
                return b;
            }
        }
        return null;
    }
}
