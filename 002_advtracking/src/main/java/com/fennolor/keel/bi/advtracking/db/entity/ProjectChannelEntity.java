/*
 * Row of project_channel. It links a project, by id and by pid, to a BI channel and its
 * attribution settings: whether it is attributed, the attribution type, the media platform code
 * and the install window. Three of those settings are written on update even when null. createTime
 * is marked for automatic fill on insert, and updateTime on both insert and update.
 */
package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * 项目渠道信息表信息
 *
 */
@TableName("project_channel")
public class ProjectChannelEntity implements Serializable {
    /**
     * Fixed serialization version for this Serializable entity.
     */
    private static final long serialVersionUID = 1L;


    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 渠道类别
     */
    private String category;

    /**
     * 渠道id
     */
    private String biChannelId;

    /**
     * 渠道名称
     */
    private String biChannelName;

    /**
     * 项目id
     */
    private Integer projectId;

    /**
     * 项目pid
     */
    private Integer pid;

    /**
     * 归属
     */
    private String organicAffiliation;

    /**
     * 是否归因
     */
    private Boolean isAttribution;

    /**
     * 归因类型
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String attributionType;

    /**
     * 对应 media_platform_info 中的 media_platform_code
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String mediaPlatformCode;

    /**
     * 归因窗口期
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private Integer installWindow;

    /**
     * 应用百分比
     */
    private Integer compositePercent;

    /**
     * 创建人
     */
    private String createUser;

    /**
     * 创建时间
     */
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;

    /**
     * 更新人
     */
    private String updateUser;

    /**
     * 修改时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;

    /**
     * Null for a new instance until the database assigns it on insert, because the key uses
     * IdType.AUTO.
     */
    public Long getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getBiChannelId() {
        return biChannelId;
    }

    public String getBiChannelName() {
        return biChannelName;
    }

    public Integer getProjectId() {
        return projectId;
    }

    /**
     * Kept separately from projectId. TrackShortDao reads project_manager.pid and returns it under
     * the name project_id, so callers must not mix the two values.
     */
    public Integer getPid() {
        return pid;
    }

    public String getOrganicAffiliation() {
        return organicAffiliation;
    }

    /**
     * The field is a Boolean that may be null. Using it directly in an if or a negation throws
     * NullPointerException when the value is unset.
     */
    public Boolean getIsAttribution() {
        return isAttribution;
    }

    /**
     * This field uses FieldStrategy.ALWAYS, so an update by entity writes it even when it is null,
     * which clears the stored value. Other fields without that marking are skipped when null under
     * the default strategy.
     */
    public String getAttributionType() {
        return attributionType;
    }

    /**
     * Holds a media_platform_code from media_platform_info. Like attributionType, it is always
     * written on update, so null clears the column.
     */
    public String getMediaPlatformCode() {
        return mediaPlatformCode;
    }

    /**
     * Also written on update even when null. Setting it to null before an update removes the
     * stored window instead of keeping the old value.
     */
    public Integer getInstallWindow() {
        return installWindow;
    }

    public Integer getCompositePercent() {
        return compositePercent;
    }

    public String getCreateUser() {
        return createUser;
    }

    /**
     * Marked FieldFill.INSERT, so it is filled only when the row is inserted. Updates do not
     * refresh it.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    /**
     * Marked FieldFill.INSERT_UPDATE, so it is filled on both insert and update, unlike
     * createTime.
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public void setBiChannelId(final String biChannelId) {
        this.biChannelId = biChannelId;
    }

    public void setBiChannelName(final String biChannelName) {
        this.biChannelName = biChannelName;
    }

    public void setProjectId(final Integer projectId) {
        this.projectId = projectId;
    }

    public void setPid(final Integer pid) {
        this.pid = pid;
    }

    public void setOrganicAffiliation(final String organicAffiliation) {
        this.organicAffiliation = organicAffiliation;
    }

    public void setIsAttribution(final Boolean isAttribution) {
        this.isAttribution = isAttribution;
    }

    /**
     * Setting null here and then updating by entity clears attribution_type in the table, because
     * the ALWAYS strategy does not skip nulls.
     */
    public void setAttributionType(final String attributionType) {
        this.attributionType = attributionType;
    }

    public void setMediaPlatformCode(final String mediaPlatformCode) {
        this.mediaPlatformCode = mediaPlatformCode;
    }

    /**
     * The same rule holds here: null then update erases install_window.
     */
    public void setInstallWindow(final Integer installWindow) {
        this.installWindow = installWindow;
    }

    public void setCompositePercent(final Integer compositePercent) {
        this.compositePercent = compositePercent;
    }

    public void setCreateUser(final String createUser) {
        this.createUser = createUser;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateUser(final String updateUser) {
        this.updateUser = updateUser;
    }

    public void setUpdateTime(final Date updateTime) {
        this.updateTime = updateTime;
    }
}
