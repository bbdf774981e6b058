-- Tables of the beans: CPhone (cphone, b_phone), Mobile (mobile, mobile_v2, m6, m7, code_city,
-- dm_location, ip_country) and the dimension queries (code_city).
SET NAMES utf8mb4;

DROP TABLE IF EXISTS cphone;
CREATE TABLE cphone (
  id_cphone varchar(20) NOT NULL PRIMARY KEY,
  phone varchar(40) NOT NULL
) DEFAULT CHARSET=utf8mb4;

-- rows written through do_bphone: the cust_phone parameter is masked by CPhone
DROP TABLE IF EXISTS b_phone;
CREATE TABLE b_phone (
  id_bphone int NOT NULL PRIMARY KEY,
  cust_phone varchar(64)
) DEFAULT CHARSET=utf8mb4;

-- locations: id_location is the 6-digit code, id_phonecode the area code
DROP TABLE IF EXISTS code_city;
CREATE TABLE code_city (
  id_location varchar(6) NOT NULL PRIMARY KEY,
  id_phonecode varchar(5),
  name_location varchar(40),
  name_location2 varchar(40),
  name_location3 varchar(40),
  code_location2 varchar(6),
  code_location3 varchar(6)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO code_city VALUES
 ('110000','010','北京市','北京','北京','110000','110000'),
 ('320000','025','江苏省','江苏','江苏','320000','320000'),
 ('320100','025','南京市','南京','江苏','320100','320000'),
 ('320101','0250','玄武区','玄武','江苏','320100','320000'),
 ('320500','0512','苏州市','苏州','江苏','320500','320000'),
 ('420100','027','武汉市','武汉','湖北','420100','420000');

DROP VIEW IF EXISTS dm_location;
CREATE VIEW dm_location AS SELECT id_location, id_phonecode FROM code_city;

-- 7-digit mobile prefixes; codes is '1' until updateDB fills id_location and encrypts the code
DROP TABLE IF EXISTS mobile;
CREATE TABLE mobile (
  code varchar(7) NOT NULL PRIMARY KEY,
  codes varchar(64),
  province varchar(40),
  city varchar(40),
  area varchar(8),
  id_location varchar(6)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO mobile VALUES
 ('1391230','1','江苏','南京','025',NULL),('1391231','1','江苏','南京','025',NULL),
 ('1391232','1','江苏','南京','025',NULL),('1391233','1','江苏','南京','025',NULL),
 ('1391234','1','江苏','南京','025',NULL),('1391235','1','江苏','南京','025',NULL),
 ('1391236','1','江苏','南京','025',NULL),('1391237','1','江苏','南京','025',NULL),
 ('1391238','1','江苏','南京','025',NULL),('1391239','1','江苏','南京','025',NULL),
 ('1380000','1','江苏','苏州','0512',NULL),('1380001','1','江苏','苏州','0512',NULL),
 ('1380002','1','湖北','江汉','027',NULL);

DROP TABLE IF EXISTS mobile_v2;
CREATE TABLE mobile_v2 (
  ID int NOT NULL PRIMARY KEY,
  Mobile varchar(7),
  AreaCode varchar(8),
  PostCode varchar(6)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO mobile_v2 VALUES (1,'1501234','010 ',NULL),(2,'1505120','0512',NULL),(3,'1509999','0999',NULL);

DROP TABLE IF EXISTS m6;
CREATE TABLE m6 (
  sec int,
  codes varchar(64),
  id_location varchar(6)
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS m7;
CREATE TABLE m7 (
  sec int,
  codes varchar(64),
  id_location varchar(6)
) DEFAULT CHARSET=utf8mb4;

-- IP ranges by their start as a number
DROP TABLE IF EXISTS ip_country;
CREATE TABLE ip_country (
  StartIPNum bigint NOT NULL PRIMARY KEY,
  Country varchar(60)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO ip_country VALUES (3232235520,'中国江苏南京'),(167772160,'美国');
