/*
 * Generates MyBatis-Plus entity, DAO interface, mapper XML, service and service-impl sources for
 * the tables of one data source named on the command line. Connection settings and tables come
 * from generator.properties, keyed by that name as a prefix. An argument 'report' reads
 * report.url, report.username, report.password and report.tables. Files are written under
 * src/main/java of the working directory, in subpackages of the db package, and any that already
 * exist are overwritten.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.generator.FastAutoGenerator;
import com.baomidou.mybatisplus.generator.config.TemplateType;
import com.baomidou.mybatisplus.generator.config.rules.DateType;
import com.baomidou.mybatisplus.generator.config.rules.NamingStrategy;
import com.baomidou.mybatisplus.generator.fill.Column;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Properties;

/**
 * Mybatis-plus 代码生成器
 *
 */
public class MybatisPlusGenerator {

    /**
     * Needs exactly the data source name as its first argument; any further arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        // Stops at once with no argument, since every property key below is built from it.
        if (args == null || args.length < 1) {
            throw new RuntimeException("数据源为空！");
        }
        String dataSource = args[0];
        Properties props = new Properties();
        // getResource("") resolves to the classpath root directory, so generator.properties must
        // sit there, for example in the compiled resources output.
        String classpath = MybatisPlusGenerator.class.getClassLoader().getResource("").getPath();
        // The URL path is percent-encoded, so a space appears as %20; decoding restores it before
        // the path reaches FileInputStream.
        classpath = URLDecoder.decode(classpath, "UTF-8");
        props.load(new FileInputStream(classpath + "generator.properties"));
        // user.dir is the JVM's working directory, so the generator must be started from the
        // module root for output to land in this module's sources.
        String projectPath = System.getProperty("user.dir");
        // With underscore-to-camel naming, a table user_info produces UserInfoEntity,
        // UserInfoService, UserInfoServiceImpl, UserInfoDao and UserInfoMapper.xml. Entities use
        // Lombok and the velocity/entity.java.vm template. create_time is filled on insert and
        // update_time on insert and update. The controller is disabled in both the template and
        // the strategy settings.
        FastAutoGenerator.create(props.getProperty(dataSource + ".url"),
                        props.getProperty(dataSource + ".username"),
                        props.getProperty(dataSource + ".password"))
                // 全局配置
                .globalConfig(builder -> builder.author("mybatis-plus")
                        // 设置日期类型
                        .dateType(DateType.ONLY_DATE)
                        // 生成后不打开目录
                        .disableOpenDir()
                        // 指定输出目录 (java)
                        .outputDir(projectPath + "/src/main/java"))
                // 包配置
                .packageConfig(builder ->
                        builder.parent("com.fennolor.keel.bi.advtracking.db")
                                .entity("entity")
                                .mapper("dao")
                                .xml("dao.mapper")
                                .service("service")
                                .serviceImpl("service.impl")
                )
                // 模板配置
                .templateConfig(builder ->
                        builder.disable(TemplateType.CONTROLLER)
                                .entity("velocity/entity.java.vm")
                )
                // 策略配置:
                .strategyConfig(builder ->
                        builder
                                // 指定表名
                                .addInclude(props.getProperty(dataSource + ".tables"))
                                // 3.5.6 起 templateConfig 不再生效: 禁用 controller、实体模板在策略里指定
                                .controllerBuilder().disable()
                                .entityBuilder()
                                .javaTemplate("velocity/entity.java.vm")
                                //数据库表映射到实体的策略
                                .naming(NamingStrategy.underline_to_camel)
                                // 生成@Data注解
                                .enableLombok()
                                .enableFileOverride()
                                // 格式化 entity 类文件名称
                                .formatFileName("%sEntity")
                                // create_time和update_time字段由MP自动生成
                                .addTableFills(Arrays.asList(new Column("create_time", FieldFill.INSERT),
                                        new Column("update_time", FieldFill.INSERT_UPDATE)))
                                .build()
                                .serviceBuilder()
                                // 格式化 service 接口文件名称
                                .formatServiceFileName("%sService")
                                // 格式化 service 实现类文件名称
                                .formatServiceImplFileName("%sServiceImpl")
                                .build()
                                .mapperBuilder()
                                // 格式化 dao 接口文件名称
                                .formatMapperFileName("%sDao")
                                // 格式化 dao xml 文件名称
                                .formatXmlFileName("%sMapper")
                                .build()
                )
                .execute();
    }
}
