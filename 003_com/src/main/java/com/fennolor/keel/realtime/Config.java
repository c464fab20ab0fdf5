/*
 * Loads the realtime job's settings once from config/config.properties into a process-wide
 * singleton that the other managers read. init() must run before getInstance() returns anything
 * but null, and before KStreamManager.start() and KuduClientManager.init(), which read the sink
 * flags and the record limit. The private constructor calls load(), which parses each key, logs
 * it, and fills the fields and the step-code sets. The contain* methods then answer membership
 * questions against those sets, each with its own rule for an empty set. Apart from
 * setAllIpIntoMysql, no value changes after load.
 */
package com.fennolor.keel.realtime;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Config {
    private String kuduMasters;
    private String kuduDbName;
    /**
     * Boxed, but load assigns it from equals(), so it ends up true or false and not null.
     */
    private Boolean kuduTableWithoutImpala;
    /**
     * Maps a Kudu table name to its backup table name and is filled from kudu.backup.table by
     * load.
     */
    private final Map<String, String> kuduBackupTableMap = new HashMap<>();

    private String redisIp;
    private int redisPort;
    private int redisPoolMaxTotal;
    private int redisPoolMaxIdle;
    private long redisPoolMaxWait;
    private int redisPoolTimeout;
    private String redisPassword;
    private String redisSaveKey;

    private String project;

    private String multiTimezone;
    private boolean multiEnforced = false;
    /**
     * An empty set means every step code is accepted, as containDeviceActiveStepCode shows.
     */
    private final Set<String> deviceActiveStepCodes = new HashSet<>();

    /**
     * Unlike the other two sets, an empty set here accepts no code, and only an "ALL" entry
     * accepts every code.
     */
    private final Set<String> stepLogReportStepCodes = new HashSet<>();
    private final Set<String> sdkStepLogReportStepCodes = new HashSet<>();

    private boolean daysteplogreportAppendDevice = false;

    /**
     * load overwrites this initializer, so a missing sink_mysql_open key parses to false, not
     * true.
     */
    private boolean sinkMysqlOpen = true;
    private boolean sinkKuduOpen = false;
    private int sinkRecordLimit;

    private String allIpIntoMysql;

    /**
     * Null until init() runs.
     */
    private static Config instance;

    private Config() throws Exception {
        load("config/config.properties");
    }

    /**
     * Each call builds a fresh instance and rereads the file, replacing the earlier instance for
     * later getInstance callers. If the file or a required numeric key is missing, the constructor
     * throws before the assignment, so the previous instance stays in place.
     */
    public static void init() throws Exception {
        instance = new Config();
    }

    public static Config getInstance() {
        return instance;
    }

    public String getKuduMasters() {
        return kuduMasters;
    }

    public String getKuduDbName() {
        return kuduDbName;
    }

    public Boolean getKuduTableWithoutImpala() {
        return kuduTableWithoutImpala;
    }

    /**
     * Returns null for a null or empty name and for a name with no configured backup, so callers
     * must handle null.
     */
    public String getKuduBackupTableName(String kuduTableName) {
        if (kuduTableName == null || kuduTableName.isEmpty()) {
            return null;
        }
        return kuduBackupTableMap.get(kuduTableName);
    }

    public String getRedisIp() {
        return redisIp;
    }

    public int getRedisPort() {
        return redisPort;
    }

    public int getRedisPoolMaxTotal() {
        return redisPoolMaxTotal;
    }

    public int getRedisPoolMaxIdle() {
        return redisPoolMaxIdle;
    }

    public long getRedisPoolMaxWait() {
        return redisPoolMaxWait;
    }

    public int getRedisPoolTimeout() {
        return redisPoolTimeout;
    }

    public String getRedisPassword() {
        return redisPassword;
    }

    public String getRedisSaveKey() {
        return redisSaveKey;
    }

    public String getProject() {
        return project;
    }

    /**
     * An empty set accepts every code. For example, with device_active_step_code unset any
     * stepCode returns true, while with "A,B" only "A" and "B" do.
     */
    public boolean containDeviceActiveStepCode(String stepCode) {
        return deviceActiveStepCodes.isEmpty() || deviceActiveStepCodes.contains(stepCode);
    }

    /**
     * The "ALL" check comes first, so "ALL,X" still accepts every code. Otherwise an unset key
     * accepts nothing, and a null stepCode gives false.
     */
    public boolean containStepLogReportStepCode(String stepCode) {
        if (stepLogReportStepCodes.contains("ALL")) {
            return true;
        }
        if (stepLogReportStepCodes.isEmpty()) {
            return false;
        }
        return stepLogReportStepCodes.contains(stepCode);
    }

    /**
     * Same rule as containDeviceActiveStepCode: an empty set accepts every code.
     */
    public boolean containSdkStepLogReportStepCode(String stepCode) {
        return sdkStepLogReportStepCodes.isEmpty() || sdkStepLogReportStepCodes.contains(stepCode);
    }

    public String getMultiTimezone() {
        return multiTimezone;
    }

    public boolean isMultiEnforced() {
        return multiEnforced;
    }

    public boolean isDaysteplogreportAppendDevice() {
        return daysteplogreportAppendDevice;
    }

    public boolean isSinkMysqlOpen() {
        return sinkMysqlOpen;
    }

    public boolean isSinkKuduOpen() {
        return sinkKuduOpen;
    }

    public int getSinkRecordLimit() {
        return sinkRecordLimit;
    }

    public String getAllIpIntoMysql() {
        return allIpIntoMysql;
    }

    /**
     * This is the only setter, so this is the one setting that can change after load.
     */
    public void setAllIpIntoMysql(String allIpIntoMysql) {
        this.allIpIntoMysql = allIpIntoMysql;
    }

    private void load(String filePath) throws Exception {
        Properties props = new Properties();
        // The path is relative to the working directory, and a missing file throws
        // FileNotFoundException out of init.
        FileInputStream fis = new FileInputStream(new File(filePath));
        props.load(fis);

        kuduMasters = props.getProperty("kudu.masters");
        RealTimeLoggerManager.logger().info("Config.load@load kudu config|kudu.masters={}", kuduMasters);
        kuduDbName = props.getProperty("kudu.db.name");
        RealTimeLoggerManager.logger().info("Config.load@load kudu config|kudu.db.name={}", kuduDbName);
        // True only for the exact lowercase text "true". "TRUE" or a missing key gives false,
        // unlike the Boolean.parseBoolean calls below, which ignore case.
        kuduTableWithoutImpala = Boolean.TRUE.toString().equals(props.getProperty("kudu.table.without-impala"));
        RealTimeLoggerManager.logger().info("Config.load@load kudu config|kudu.table.without-impala={}", kuduTableWithoutImpala);
        String kuduBackupTable = props.getProperty("kudu.backup.table");
        if (kuduBackupTable != null && !kuduBackupTable.isEmpty()) {
            // Expects name:backup pairs joined by commas and does not trim the parts. For example,
            // "t1:t1_bak,t2:t2_bak" maps t1 to t1_bak and t2 to t2_bak.
            String[] kuduBackupTables = kuduBackupTable.split(",");
            for (String backupTable : kuduBackupTables) {
                String[] backupTableMap = backupTable.split(":");
                // An entry like "t3" or "t3:a:b" splits into 1 or 3 pieces, so it is logged and
                // skipped. A repeated table name keeps its last pair.
                if (backupTableMap.length != 2) {
                    RealTimeLoggerManager.logger().error("Config.load@load kudu config failed,table map length must be 2|errorTable={},kudu.backup.table={}", backupTableMap, kuduBackupTable);
                    continue;
                }
                kuduBackupTableMap.put(backupTableMap[0], backupTableMap[1]);
            }
        }
        RealTimeLoggerManager.logger().info("Config.load@load kudu config|kudu.backup.table={}", kuduBackupTableMap);

        redisIp = props.getProperty("redis.ip");
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.ip={}", redisIp);
        // parseInt throws NumberFormatException for a missing or non-numeric value, so this key
        // and the other redis numeric keys below are required.
        redisPort = Integer.parseInt(props.getProperty("redis.port"));
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.port={}", redisPort);
        redisPoolMaxTotal = Integer.parseInt(props.getProperty("redis.pool.maxTotal"));
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.pool.maxTotal={}", redisPoolMaxTotal);
        redisPoolMaxIdle = Integer.parseInt(props.getProperty("redis.pool.maxIdle"));
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.pool.maxIdle={}", redisPoolMaxIdle);
        redisPoolMaxWait = Long.parseLong(props.getProperty("redis.pool.maxWait"));
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.pool.maxWait={}", redisPoolMaxWait);
        redisPoolTimeout = Integer.parseInt(props.getProperty("redis.pool.timeout"));
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.pool.timeout={}", redisPoolTimeout);
        redisPassword = props.getProperty("redis.pw");
        // the password itself is masked in the log
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.pw={}", redisPassword == null ? null : "******");
        redisSaveKey = props.getProperty("redis.save.key");
        RealTimeLoggerManager.logger().info("Config.load@load redis config|redis.save.key={}", redisSaveKey);

        project = props.getProperty("project");
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|project={}", project);

        String deviceActiveStepCode = props.getProperty("device_active_step_code");
        if (deviceActiveStepCode != null && !deviceActiveStepCode.isEmpty()) {
            // The split does not trim, so "A, B" stores "A" and " B", and a later lookup of "B"
            // fails.
            String[] stepCodes = deviceActiveStepCode.split(",");
            deviceActiveStepCodes.addAll(Arrays.asList(stepCodes));
        }
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|device_active_step_code={}", deviceActiveStepCodes);

        String stepLogReportStepCode = props.getProperty("step_log_report_step_code");
        if (stepLogReportStepCode != null && !stepLogReportStepCode.isEmpty()) {
            String[] stepCodes = stepLogReportStepCode.split(",");
            stepLogReportStepCodes.addAll(Arrays.asList(stepCodes));
        }
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|step_log_report_step_code={}", stepLogReportStepCodes);

        String sdkStepLogReportStepCode = props.getProperty("sdk_step_log_report_step_code");
        if (sdkStepLogReportStepCode != null && !sdkStepLogReportStepCode.isEmpty()) {
            String[] stepCodes = sdkStepLogReportStepCode.split(",");
            sdkStepLogReportStepCodes.addAll(Arrays.asList(stepCodes));
        }
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|sdk_step_log_report_step_code={}", sdkStepLogReportStepCodes);

        multiTimezone = props.getProperty("multi_timezone");
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|multi_timezone={}", multiTimezone);
        // parseBoolean ignores case, and any value other than true, or a missing key, yields
        // false.
        multiEnforced = Boolean.parseBoolean(props.getProperty("multi_enforced", "false"));
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|multi_enforced={}", multiEnforced);

        daysteplogreportAppendDevice = Boolean.parseBoolean(props.getProperty("daysteplogreport_append_deivce", "false"));
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|daysteplogreport_append_deivce={}", daysteplogreportAppendDevice);

        sinkMysqlOpen = Boolean.parseBoolean(props.getProperty("sink_mysql_open"));
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|sink_mysql_open={}", sinkMysqlOpen);
        sinkKuduOpen = Boolean.parseBoolean(props.getProperty("sink_kudu_open"));
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|sink_kudu_open={}", sinkKuduOpen);
        // Required: a missing value throws here. KuduClientManager multiplies this value by the
        // sink thread count to size the Kudu mutation buffer.
        sinkRecordLimit = Integer.parseInt(props.getProperty("sink_record_limit"));
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|sink_record_limit={}", sinkRecordLimit);

        allIpIntoMysql = props.getProperty("all_ip_into_mysql");
        RealTimeLoggerManager.logger().info("Config.load@load realtime config|all_ip_into_mysql={}", allIpIntoMysql);
    }
}
