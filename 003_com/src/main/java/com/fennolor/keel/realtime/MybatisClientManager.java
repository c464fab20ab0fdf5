/*
 * Opens one MyBatis session from config/jdbc.properties and mybatis.xml, then runs the mapped
 * statements deleteRecords and insertRecords, passing a raw statement string as the parameter.
 * init() must run before either call.
 */
package com.fennolor.keel.realtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

public class MybatisClientManager {

    SqlSessionFactory sessionFactory;
    private SqlSession session;

    private static final MybatisClientManager instance = new MybatisClientManager();

    public static MybatisClientManager getInstance() {
        return instance;
    }

    public void init() throws IOException {
        // 优先读取 jdbc.properties文件
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream(new File("config/jdbc.properties"));
        properties.load(fis);

        // mybatis.xml is loaded from the classpath, while jdbc.properties is read from the working
        // directory and passed in to fill the XML's property placeholders.
        InputStream is = Resources.getResourceAsStream("mybatis.xml");
        sessionFactory = new SqlSessionFactoryBuilder().build(is, properties);
        if (sessionFactory == null) {
            throw new IllegalArgumentException(String.format("MybatisClientManager.init@init sql session factory failed|props=%s", properties));
        } else {
            // openSession(true) autocommits, so each insert or delete is committed on its own.
            session = sessionFactory.openSession(true);
            if (session == null) {
                throw new IllegalArgumentException(String.format("MybatisClientManager.init@sql session open failed|props=%s", properties));
            }
        }
    }

    public int deleteTableRecords(String statement) throws Exception {
        // Returns the affected row count. Unlike insert, a failure here propagates with no retry.
        return session.delete("deleteRecords", statement);
    }

    /**
     * On any failure this logs, opens a fresh autocommit session and retries once. A second
     * failure propagates to the caller, and the new session replaces the old one for later calls.
     */
    public void insertTableRecords(String statement) {
        try {
            session.insert("insertRecords", statement);
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error("insert exception", e);
            RealTimeLoggerManager.logger().info("reopen sql session");
            session = sessionFactory.openSession(true);
            session.insert("insertRecords", statement);
        }
    }
}
