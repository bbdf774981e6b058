-- query area: the tables the sample queries read (uc/qoaccess/qo_sale*.xml) and the
-- stored procedure of the qtype P query.
DROP TABLE IF EXISTS qo_sale;
CREATE TABLE qo_sale (
  id_sale INT NOT NULL PRIMARY KEY,
  dt_sale DATE NOT NULL,
  id_city VARCHAR(10) NOT NULL,
  id_prod VARCHAR(10) NOT NULL,
  qty INT NOT NULL,
  amount DECIMAL(12,2) NOT NULL,
  memo VARCHAR(100) NULL
) DEFAULT CHARSET=utf8;

DROP TABLE IF EXISTS qo_sale_city;
CREATE TABLE qo_sale_city (
  code VARCHAR(10) NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL
) DEFAULT CHARSET=utf8;

DROP TABLE IF EXISTS qo_sale_prod;
CREATE TABLE qo_sale_prod (
  code VARCHAR(10) NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  price DECIMAL(10,2) NOT NULL
) DEFAULT CHARSET=utf8;

-- names of the group_by dimensions (the "fxjd" dimension)
DROP TABLE IF EXISTS qo_fxjd;
CREATE TABLE qo_fxjd (
  code VARCHAR(20) NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL
) DEFAULT CHARSET=utf8;

INSERT INTO qo_sale_city (code, name) VALUES ('BJ', 'Beijing'), ('SH', 'Shanghai'), ('GZ', 'Guangzhou');
INSERT INTO qo_sale_prod (code, name, price) VALUES ('P1', 'Tea', 10.00), ('P2', 'Rice', 5.00);
INSERT INTO qo_fxjd (code, name) VALUES ('sale_city', 'City'), ('sale_prod', 'Product');

INSERT INTO qo_sale (id_sale, dt_sale, id_city, id_prod, qty, amount, memo) VALUES
 (1, '2024-01-01', 'BJ', 'P1', 10, 100.00, 'first'),
 (2, '2024-01-01', 'SH', 'P2', 20, 100.00, NULL),
 (3, '2024-01-02', 'BJ', 'P2', 4, 20.00, NULL),
 (4, '2024-01-02', 'GZ', 'P1', 6, 60.00, NULL),
 (5, '2024-01-03', 'SH', 'P1', 8, 80.00, NULL),
 (6, '2024-01-03', 'BJ', 'P1', 12, 120.00, NULL),
 (7, '2024-01-04', 'GZ', 'P2', 30, 150.00, NULL),
 (8, '2024-01-04', 'SH', 'P1', 5, 50.00, NULL),
 (9, '2024-02-01', 'BJ', 'P2', 10, 50.00, NULL),
 (10, '2024-02-02', 'SH', 'P2', 16, 80.00, NULL),
 (11, '2024-02-03', 'GZ', 'P1', 3, 30.00, NULL),
 (12, '2024-02-04', 'BJ', 'P1', 7, 70.00, 'last');

-- qtype P: { call qo_sale_by_city(?) }; an empty condition is bound as '%'. The JDBC driver
-- reads the parameter types through SHOW CREATE PROCEDURE, which the app user may run as definer.
DROP PROCEDURE IF EXISTS qo_sale_by_city;
CREATE DEFINER='qo'@'127.0.0.1' PROCEDURE qo_sale_by_city(IN p_city VARCHAR(10))
  SELECT id_city, SUM(qty) AS qty, SUM(amount) AS amount FROM qo_sale
   WHERE id_city LIKE p_city GROUP BY id_city ORDER BY id_city;
