/*
 * Declares inserting and deleting records through caller-built SQL strings, each returning an int.
 */
package com.fennolor.keel.realtime.db.dao;

public interface RealTimeLogDao {
    public int insertRecords(String sql);

    public int deleteRecords(String sql);
}
