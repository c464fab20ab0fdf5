/*
 * Holds a per-thread project id that DynamicMongoTemplate reads to pick its database; threads
 * never see each other's value.
 */
package com.fennolor.keel.bi.advtracking.db.mongo;

public class MongoContextHolder {

    private static final ThreadLocal<String> MONGO_CONTEXT_HOLDER = new ThreadLocal<>();

    public static String getMongoContext() {
        return MONGO_CONTEXT_HOLDER.get();
    }

    public static void setMongoContext(String projectId) {
        MONGO_CONTEXT_HOLDER.set(projectId);
    }

}
