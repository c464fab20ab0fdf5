/*
 * Base for handlers that write logs to MySQL: subclasses supply the insert statement, and
 * addMySQLPreparedStatement binds a formatted field list to it by position.
 */
package com.fennolor.keel.realtime.handler.mysql;

import com.fennolor.keel.realtime.handler.LogHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 日志处理接口
 *
 */
public abstract class MySQLLogHandler implements LogHandler {

    /**
     * 返回MySQL的PreparedStatement语句
     * @return
     */
    public abstract String getMySQLPreparedStatement();

    /**
     * 添加对应的MySQL的PreparedStatement
     * @param pStmt
     * @param logFields
     * @throws SQLException
     */
    public void addMySQLPreparedStatement(PreparedStatement pStmt, List<String> logFields) throws SQLException{
        int fieldSize = logFields.size();
        for(int i = 0; i < fieldSize; i++){
            // JDBC parameters start at 1, so field i fills placeholder i+1; the list length should
            // equal the statement's placeholder count.
            pStmt.setObject(i + 1, logFields.get(i));
        }
    }

}
