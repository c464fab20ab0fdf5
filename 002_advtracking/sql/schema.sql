-- MySQL schema of the tracking service (database advtracking): the tables its jobs read
CREATE TABLE IF NOT EXISTS app_management (
    id INT AUTO_INCREMENT PRIMARY KEY,
    app_key VARCHAR(64) NOT NULL,
    app_name VARCHAR(128),
    project_id INT,
    platform INT,
    online_state INT,
    online_day VARCHAR(32),
    af_appid VARCHAR(128),
    af_dev_key VARCHAR(128),
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_app_key (app_key)
);

CREATE TABLE IF NOT EXISTS media_platform_info (
    media_platform_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    media_platform_code VARCHAR(64) NOT NULL,
    media_platform_name VARCHAR(128),
    media_platform_category VARCHAR(32) COMMENT 'cpa / precision_marketing',
    UNIQUE KEY uk_media_platform_code (media_platform_code)
);

CREATE TABLE IF NOT EXISTS project_manager (
    project_id INT PRIMARY KEY,
    pid INT COMMENT 'project id used in requests, mongo data sources and BI logs'
);

CREATE TABLE IF NOT EXISTS conversion_event (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    event_name VARCHAR(1024) COMMENT 'comma-separated event names',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS track_info (
    track_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    track_name VARCHAR(255),
    project_id INT,
    booking TINYINT(1),
    track_type VARCHAR(32),
    media_platform_id BIGINT,
    secret_key VARCHAR(255),
    media_app_key VARCHAR(255),
    cpa_ios_channel_name VARCHAR(128),
    source INT,
    app_key VARCHAR(64),
    upload_conversion TINYINT(1),
    first_attribution_upload_conversion_for_pay TINYINT(1),
    upload_conversion_for_pay TINYINT(1),
    reattribution_upload_conversion_for_pay_window INT COMMENT 'seconds, -1 = no limit',
    retargeting_upload_conversion_for_pay_window INT COMMENT 'seconds, -1 = no limit',
    conversion_id BIGINT COMMENT 'conversion_event.id',
    pay_callback_ratio_state TINYINT(1),
    less_payment_no_upload_state INT COMMENT 'pays up to this amount are not uploaded, 0 = off',
    fake_pay_callback_state TINYINT(1),
    retargeting_attribution_state TINYINT(1),
    reattribution_conditioned_upload TINYINT(1),
    jump_link TEXT,
    pc_jump_link TEXT
);

CREATE TABLE IF NOT EXISTS track_onelink (
    track_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    track_name VARCHAR(255),
    project_id INT,
    media_id BIGINT,
    media_platform_id BIGINT,
    ios_app_key VARCHAR(64),
    android_app_key VARCHAR(64),
    ios_track_id BIGINT,
    android_track_id BIGINT,
    harmony_track_id BIGINT,
    click_track_url TEXT,
    app_key VARCHAR(64),
    create_user VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS track_short (
    track_id BIGINT PRIMARY KEY COMMENT 'track_info.track_id or track_onelink.track_id',
    track_short_code VARCHAR(64) NOT NULL,
    onelink_type TINYINT(1) COMMENT '1 = onelink, 0 = track',
    UNIQUE KEY uk_track_short_code (track_short_code)
);

CREATE TABLE IF NOT EXISTS project_channel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    category VARCHAR(32) COMMENT 'union / cpa / composite',
    bi_channel_id VARCHAR(128),
    bi_channel_name VARCHAR(128),
    project_id INT,
    pid INT,
    organic_affiliation VARCHAR(64),
    is_attribution TINYINT(1),
    attribution_type VARCHAR(32),
    media_platform_code VARCHAR(64),
    install_window INT COMMENT 'seconds',
    composite_percent INT,
    create_user VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_user VARCHAR(64),
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS fake_pay_mapping (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    project_id INT,
    app_key VARCHAR(64),
    product_amount_min INT,
    product_amount_max INT,
    pay_callback_amount INT
);

CREATE TABLE IF NOT EXISTS media_authorized_account (
    authorized_account_id VARCHAR(64) NOT NULL,
    media_code VARCHAR(64) NOT NULL,
    access_token TEXT,
    PRIMARY KEY (authorized_account_id, media_code)
);

CREATE TABLE IF NOT EXISTS media_advertiser (
    advertiser_id VARCHAR(64) NOT NULL,
    media_code VARCHAR(64) NOT NULL,
    authorized_account_id VARCHAR(64),
    PRIMARY KEY (advertiser_id, media_code)
);

CREATE TABLE IF NOT EXISTS app_manager (
    app_key VARCHAR(64) PRIMARY KEY,
    project_id INT,
    platform INT,
    online_day VARCHAR(19) COMMENT 'yyyy-MM-dd HH:mm:ss',
    install_window INT NOT NULL COMMENT 'seconds',
    retargeting_window INT NOT NULL,
    retargeting_attribution_window INT NOT NULL,
    pay_callback_ratio_state TINYINT(1) NOT NULL DEFAULT 0,
    pay_callback_ratio_min_value INT,
    pay_callback_ratio DOUBLE,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS media_attribution_info (
    app_key VARCHAR(64) NOT NULL,
    media_platform_code VARCHAR(64) NOT NULL,
    click_window INT COMMENT 'seconds',
    conversion_window INT COMMENT 'seconds',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (app_key, media_platform_code)
);
