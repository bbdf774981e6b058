-- Sign-on (SignOnFilter, SignOnControllerBean, LoginInfo): areas, roles, actions, operators and the operation log.
SET NAMES utf8mb4;

-- dm_area: 8-digit area codes; code_area2/code_area3 the city/province above it.
DROP TABLE IF EXISTS dm_area;
CREATE TABLE dm_area (
  id_area CHAR(8) NOT NULL PRIMARY KEY,
  code_area CHAR(8),
  name_area VARCHAR(60),
  code_area2 CHAR(8),
  name_area2 VARCHAR(60),
  code_area3 CHAR(8),
  name_area3 VARCHAR(60)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO dm_area VALUES
  ('10010000', '10010000', '省公司', '10010000', '省公司', '10010000', '省公司'),
  ('10010100', '10010100', '市公司', '10010100', '市公司', '10010000', '省公司'),
  ('10010101', '10010101', '待定', '10010100', '待定组', '10010000', '省公司');

-- dm_role: actions is a comma list of 2-character action codes ("00" = every action, "X0" = all of class X).
DROP TABLE IF EXISTS dm_role;
CREATE TABLE dm_role (
  id_role VARCHAR(10) NOT NULL PRIMARY KEY,
  name_role VARCHAR(60),
  actions VARCHAR(500)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO dm_role VALUES
  ('01', '管理员', '00'),
  ('02', '查询员', '11,12,20');

-- code_action: names of the action codes (shown when an action is denied).
DROP TABLE IF EXISTS code_action;
CREATE TABLE code_action (
  code_action VARCHAR(10) NOT NULL PRIMARY KEY,
  name VARCHAR(60)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO code_action VALUES
  ('11', '查询'), ('12', '统计'), ('20', '报表'), ('21', '日报'), ('31', '修改资料'), ('53', '解密码');

-- dm_oper: id_valid 0 = valid; passwd "UNENCRYPT<plain>" or Crypt.encrypt(Crypt.getKey(), plain);
-- id_sectype 2/3/4 = password expiry (tm_exprpwd seconds from dt_lastpwd tm_lastpwd) and strength rules.
DROP TABLE IF EXISTS dm_oper;
CREATE TABLE dm_oper (
  id_oper VARCHAR(20) NOT NULL PRIMARY KEY,
  name_oper VARCHAR(60),
  passwd VARCHAR(200),
  id_valid CHAR(1) DEFAULT '0',
  id_area CHAR(8),
  id_arealevel CHAR(1) DEFAULT '1',
  id_role VARCHAR(10),
  id_sectype CHAR(1) DEFAULT '1',
  tm_exprpwd VARCHAR(12),
  dt_lastpwd VARCHAR(10),
  tm_lastpwd VARCHAR(8),
  style VARCHAR(20) DEFAULT '',
  login_ip VARCHAR(40) DEFAULT '',
  login_dt VARCHAR(10) DEFAULT '',
  login_tm VARCHAR(8) DEFAULT '',
  memo VARCHAR(250) DEFAULT '',
  domain VARCHAR(60) DEFAULT ''
) DEFAULT CHARSET=utf8mb4;
INSERT INTO dm_oper (id_oper, name_oper, passwd, id_valid, id_area, id_arealevel, id_role, id_sectype) VALUES
  ('admin', '管理员', 'UNENCRYPTqo2026', '0', '10010101', '1', '01', '1'),
  ('op2', '查询员', 'UNENCRYPTop2pass', '0', '10010101', '2', '02', '1'),
  ('op9', '注销员', 'UNENCRYPTop9pass', '1', '10010101', '1', '02', '1');
INSERT INTO dm_oper (id_oper, name_oper, passwd, id_valid, id_area, id_arealevel, id_role, id_sectype, tm_exprpwd, dt_lastpwd, tm_lastpwd) VALUES
  ('op3', '过期员', 'UNENCRYPTop3pass77', '0', '10010101', '1', '02', '2', '2592000', '2020-01-01', '08:00:00');

-- the dm_oper query reads the operator with its role and area names
CREATE OR REPLACE VIEW v_dm_oper AS
  SELECT o.*, r.name_role, a.name_area
  FROM dm_oper o LEFT JOIN dm_role r ON r.id_role = o.id_role LEFT JOIN dm_area a ON a.id_area = o.id_area;

-- oper_log: the operation log written through do_oper_log (memo split into 250-character pieces).
DROP TABLE IF EXISTS oper_log;
CREATE TABLE oper_log (
  id_log INT NOT NULL PRIMARY KEY,
  id_oper VARCHAR(20),
  id_area CHAR(8),
  request_type VARCHAR(20),
  request_id VARCHAR(60),
  id_action VARCHAR(10),
  id_time VARCHAR(10),
  date_log VARCHAR(10),
  time_log VARCHAR(8),
  memo VARCHAR(250),
  memo2 VARCHAR(250),
  memo3 VARCHAR(250),
  memo4 VARCHAR(250)
) DEFAULT CHARSET=utf8mb4;
