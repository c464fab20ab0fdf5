-- Tables of the realtime pipeline (003_com), database `realtime`.
-- Columns follow the insert strings in handler/mysql/*; logday and dt are yyyymmdd ints, which
-- cron.DeleteRealtimeData compares against.

CREATE TABLE IF NOT EXISTS realtime_activeuser (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  deviceid VARCHAR(255),
  userid VARCHAR(64),
  logday INT,
  loginip VARCHAR(64),
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_addcash (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  deviceid VARCHAR(255),
  userid VARCHAR(64),
  cashadd DECIMAL(20,2),
  logday INT,
  roleid VARCHAR(64),
  rolelevel VARCHAR(64),
  totalcash DECIMAL(20,2),
  yuanbaoadd VARCHAR(64),
  flag VARCHAR(64),
  viplevel VARCHAR(64),
  addtype VARCHAR(64),
  innerorderid VARCHAR(64),
  outerorderid VARCHAR(64),
  createtime VARCHAR(64),
  productid VARCHAR(64),
  addtionmount VARCHAR(64),
  ip VARCHAR(64),
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_citycount (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  season VARCHAR(64),
  citycount BIGINT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_onlinenum (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  num BIGINT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_rolecreate (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  rolename VARCHAR(255),
  logday INT,
  deviceid VARCHAR(255),
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_rolelogout (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  deviceid VARCHAR(255),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  rolelevel VARCHAR(64),
  totalcash DECIMAL(20,2),
  viplevel VARCHAR(64),
  playtime BIGINT,
  loginip VARCHAR(64),
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DeviceActiveLogHandler writes clientip, StepLogReportLogHandler writes ip

CREATE TABLE IF NOT EXISTS realtime_steplogreport (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  dtimezone VARCHAR(64),
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  deviceid VARCHAR(255),
  stepcode VARCHAR(64),
  logday INT,
  clientip VARCHAR(64),
  ip VARCHAR(64),
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- AuAnyLogHandler: one table per auany_* log type, the whole line in content

CREATE TABLE IF NOT EXISTS realtime_auany_createuser (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  logid VARCHAR(64),
  content TEXT,
  dt INT,
  PRIMARY KEY (id),
  KEY idx_dt (dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_auany_userlogin (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  logid VARCHAR(64),
  content TEXT,
  dt INT,
  PRIMARY KEY (id),
  KEY idx_dt (dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_auany_createorder (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  logid VARCHAR(64),
  content TEXT,
  dt INT,
  PRIMARY KEY (id),
  KEY idx_dt (dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_auany_payorder (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  logid VARCHAR(64),
  content TEXT,
  dt INT,
  PRIMARY KEY (id),
  KEY idx_dt (dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_auany_transferorder (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  logid VARCHAR(64),
  content TEXT,
  dt INT,
  PRIMARY KEY (id),
  KEY idx_dt (dt)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- WarningLogHandler: one table per *warning log type, the whole line in content

CREATE TABLE IF NOT EXISTS realtime_cardwarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_expwarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_fashionwarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_itemwarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_moneywarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_repuwarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS realtime_endorselevelwarning (
  id BIGINT NOT NULL AUTO_INCREMENT,
  logtime DATETIME,
  eventtime BIGINT,
  platform VARCHAR(64),
  serverid VARCHAR(64),
  channelid VARCHAR(64),
  userid VARCHAR(64),
  roleid VARCHAR(64),
  content TEXT,
  logday INT,
  PRIMARY KEY (id),
  KEY idx_logday (logday)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
