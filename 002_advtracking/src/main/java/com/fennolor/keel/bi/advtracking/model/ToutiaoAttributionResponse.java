/*
 * Holds one attribution reply from the Toutiao ad platform, filled in by Jackson from its JSON
 * body. Keys written in snake_case are tied to camelCase fields by @JsonProperty. Fields with no
 * annotation, such as idfa, caid, aid, cid and mid1 to mid6, match a JSON key with exactly the
 * same name. The key for activeTrackUrl is bound as written, in camelCase. The class runs no
 * checks of its own, so a caller must read code before trusting the ad fields, which carry the
 * link data only when code is 0.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ToutiaoAttributionResponse {

    // 状态码 0:成功，包含关联关系; 1: 缺少必要参数; 2: 回传的参数无法正确解析; 3: 关联关系不存在; 23: 应用会话已过期，请重新登陆
    private Integer code;
    // 具体的msg信息，无则为null 200: 正常请求|201: callback_url有误|202: 定制化接口请求出错|203: 缺少activiation或attribuation参数|204: 请求超过回传窗口
    private String message;
    // IOS端IDFV，type为idfv时返回
    @JsonProperty(value = "adv_idfv")
    private String advIdfv;
    // 安卓端AndroidID，type为android时返回
    @JsonProperty(value = "adv_android_id")
    private String advAndroidId;
    // 安卓Ad_id 或iOS idfa
    private String idfa;
    // CAID
    private String caid;
    // oaid
    private String oaid;
    // 【仅iOS】是否开启深度监测 0：否 1：是
    @JsonProperty(value = "is_dp_open")
    private Boolean isDpOpen;
    // 激活归因回传窗口(天)
    @JsonProperty(value = "activation_window")
    private Integer activationWindow;
    // 激活时间 (UTC+8 毫秒级时间戳)
    @JsonProperty(value = "active_time")
    private Long activeTime;
    // 上次触点时间 (UTC+8 毫秒级时间戳)
    @JsonProperty(value = "last_touch_time")
    private Long lastTouchTime;
    // callback_param 回调参数
    @JsonProperty(value = "callback_param")
    private String callbackParam;
    // callback_url广告主回调地址
    @JsonProperty(value = "callback_url")
    private String callbackUrl;
    // 广告创意名
    @JsonProperty(value = "promotion_name")
    private String promotionName;
    // 广告创意ID
    @JsonProperty(value = "promotion_id")
    private Long promotionId;
    // 广告项目ID
    @JsonProperty(value = "project_id")
    private Long projectId;
    // 广告项目名
    @JsonProperty(value = "project_name")
    private String projectName;
    // 广告主ID
    @JsonProperty(value = "advertiser_id")
    private Long advertiserId;
    // 广告组ID
    private Long aid;
    // 广告组名称
    @JsonProperty(value = "aid_name")
    private String aidName;
    // 广告创意ID（同promotion_id）
    private Long cid;
    // 广告创意名（同promotion_name）
    @JsonProperty(value = "cid_name")
    private String cidName;
    // 回调请求唯一的事件ID(选填)
    @JsonProperty(value = "req_id")
    private String reqId;
    // 点击监测中品牌侧透传的参数(选填)
    @JsonProperty(value = "track_id")
    private String trackId;
    // 广告相关联的商品库ID
    private Long mid1;
    // 广告相关联的资质ID
    private Long mid2;
    // 广告相关联的定向包ID
    private Long mid3;
    // 广告相关联的意向包ID
    private Long mid4;
    // 广告相关联的吸引包ID
    private Long mid5;
    // 广告相关联的门店POIID
    private Long mid6;
    // 1: 抖音、2：头条、3：西瓜
    private Long csite;
    // 激活检测ULR(ping_url)，商品广告或鲁班广告时，返回“0”
    @JsonProperty(value = "activeTrackUrl")
    private String activeTrackUrl;
    // 转化监测ULR(ping_url)，商品广告或鲁班广告时，返回“0”
    @JsonProperty(value = "action_track_url")
    private String actionTrackUrl;
    // convert_source	转化监测事件来源初始值，begin_checkout，绑定支付宝，预约预订，付费行为，自定义付费事件，下注，开通会员，添加收藏，添加购物车，激活并注册，addGame-加入游戏，adTransaction-广告成交金额，advanceOrder-预约成交，appDownload-安卓应用下载，appIosDownload-IOS应用下载，createRole-创建角色，credits-应用内积分，customForm-表单提交，customPage-自定义浏览页，ecPurchase-下单，followWechatPublic-关注微信公众号，gameAddiction-七日间，goodsBrowse-商品浏览，imMessage-点击咨询，inGameActivity-关卡挑战，joinGroup-加入群聊，levelUp-游戏升级，miniAppPay-小程序付费行为，miniAppRegister-小程序注册，miniAppUse-小程序使用，newGameRoleId-新增设备，newUserPayWithin24Hours-新用户首日付费，otherEvent-其它转化，pagePay-落地页付费，phoneCall-电话拨打，purchase-支付成功，purchaseRoi-付费ROI，registration-产生注册，retention-次日留存，share-分享，skipTutorial-跳过教程，startGameRole-登陆，startGameUserId-登录账号，startMiniGame-开始小游戏，unlockAchievement-完成教学，withdraw-提现
    @JsonProperty(value = "convert_source")
    private String convertSource;
}
