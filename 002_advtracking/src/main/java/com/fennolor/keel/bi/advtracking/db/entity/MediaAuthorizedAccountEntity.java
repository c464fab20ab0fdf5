package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 媒体渠道对接的授权帐号身份表
 */
@TableName("media_authorized_account")
public class MediaAuthorizedAccountEntity {
}
