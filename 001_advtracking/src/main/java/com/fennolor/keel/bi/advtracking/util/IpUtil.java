/*
 * Maps an IP address to a lowercase ISO country code with a MaxMind GeoIP2 database; init must
 * load the static reader before any lookup.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.Country;

import java.io.File;
import java.net.InetAddress;

public class IpUtil {

    private static final String DATABASE_FILE_NAME = "GeoIP2-City.mmdb";

    private static final String DEFAULT_UNKNOWN = "unknown";

    private static DatabaseReader reader;

    /**
     * Reads GeoIP2-City.mmdb from configDir and replaces the shared reader; a missing or
     * unreadable file throws.
     */
    public static void init(String configDir) throws Exception {
        reader = new DatabaseReader.
                Builder(new File(configDir + File.separator + DATABASE_FILE_NAME)).build();
    }

    /**
     * 根据ip 获取相应的国家代码
     *
     * @param ip ip地址
     * @return 国家代码
     */
    public static String getCountryCodeByIp(String ip) {
        // Any failure is swallowed and yields 'unknown': an unparsable address, an address absent
        // from the database, or a reader not yet set by init.
        try {
            // 创建 InetAddress 对象以解析目标 IP 地址
            InetAddress ipAddress = InetAddress.getByName(ip);
            // 执行查询
            CountryResponse response = reader.country(ipAddress);
            // 获取国家信息
            Country country = response.getCountry();
            // Lowercases the ISO code, so 'US' becomes 'us'.
            return country.getIsoCode().toLowerCase();
        } catch (Exception e) {
            // 查询失败时返回默认值
        }
        return DEFAULT_UNKNOWN;
    }

    public static void main(String[] args) throws Exception {
        init("config");
        System.out.println(getCountryCodeByIp("203.0.113.73"));
    }
}
