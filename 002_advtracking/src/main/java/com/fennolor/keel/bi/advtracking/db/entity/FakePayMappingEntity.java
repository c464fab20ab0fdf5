/*
 * Row of fake_pay_mapping. For a project and app key, it maps a product amount range to the amount
 * sent back in the pay callback. It is a plain bean with getters and setters and no logic of its
 * own.
 */
package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

/**
 * 虚假充值的金额映射
 *
 */
@TableName("fake_pay_mapping")
public class FakePayMappingEntity implements Serializable {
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
     * 项目id
     */
    private Integer projectId;

    /**
     * app_key
     */
    private String appKey;

    /**
     * 金额区间 - 最小
     */
    private Integer productAmountMin;

    /**
     * 金额区间 - 最大
     */
    private Integer productAmountMax;

    /**
     * 回传的金额
     */
    private Integer payCallbackAmount;

    /**
     * Null for a new instance until the database assigns it on insert, because the key uses
     * IdType.AUTO.
     */
    public Long getId() {
        return id;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Lower bound of the amount range. It is boxed, so it can be null, and unboxing it in a
     * comparison would throw.
     */
    public Integer getProductAmountMin() {
        return productAmountMin;
    }

    public Integer getProductAmountMax() {
        return productAmountMax;
    }

    public Integer getPayCallbackAmount() {
        return payCallbackAmount;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setProjectId(final Integer projectId) {
        this.projectId = projectId;
    }

    public void setAppKey(final String appKey) {
        this.appKey = appKey;
    }

    /**
     * Accepts any value, including null. Nothing in this class relates min to max.
     */
    public void setProductAmountMin(final Integer productAmountMin) {
        this.productAmountMin = productAmountMin;
    }

    public void setProductAmountMax(final Integer productAmountMax) {
        this.productAmountMax = productAmountMax;
    }

    /**
     * The amount reported in place of the real one when a product amount falls in this row's
     * range.
     */
    public void setPayCallbackAmount(final Integer payCallbackAmount) {
        this.payCallbackAmount = payCallbackAmount;
    }
}
