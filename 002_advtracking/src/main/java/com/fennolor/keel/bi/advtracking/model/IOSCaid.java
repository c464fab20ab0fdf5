/*
 * Lombok data holder for a versioned caid and kenyId, each with MD5 form.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class IOSCaid {
    private String version;
    private String caid;
    private String kenyId;
    private String kenyId_MD5;
    private String caid_md5;
}
