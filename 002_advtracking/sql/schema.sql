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
