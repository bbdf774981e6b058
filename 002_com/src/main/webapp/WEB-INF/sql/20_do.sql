-- Writes (doAck2 / DoService): the control table s_para and the tables of the do entries in uc/doaccess.
SET NAMES utf8mb4;

-- s_para: sequences of DoAutoValue (value) and of SnServer (curkey), one row per type.
DROP TABLE IF EXISTS s_para;
CREATE TABLE s_para (
  type VARCHAR(60) NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  value VARCHAR(40),
  curkey VARCHAR(40)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO s_para (type, name, value) VALUES ('seq_demo', 'demo sequence', '100');

-- do_item: Insert with auto markers, batchInsert, updateByIndexField, delByIndexFields, batchUpdate.
DROP TABLE IF EXISTS t_do_item;
CREATE TABLE t_do_item (
  id_item INT NOT NULL PRIMARY KEY,
  name VARCHAR(60),
  qty INT,
  grp VARCHAR(20),
  dt_item DATE,
  seq_no INT,
  idx_no INT
) DEFAULT CHARSET=utf8mb4;
INSERT INTO t_do_item (id_item, name, qty, grp, dt_item, seq_no, idx_no) VALUES
  (1, 'pen', 10, 'a', '2024-01-02', 1, 1),
  (2, 'ink', 20, 'a', '2024-01-03', 2, 2),
  (3, 'pad', 30, 'b', '2024-01-04', 3, 3);

-- do_order with its <aid> do_order_log: both written on one connection.
DROP TABLE IF EXISTS t_do_order;
CREATE TABLE t_do_order (
  id_order INT NOT NULL PRIMARY KEY,
  customer VARCHAR(60),
  amount DECIMAL(10,2)
) DEFAULT CHARSET=utf8mb4;
DROP TABLE IF EXISTS t_do_order_log;
CREATE TABLE t_do_order_log (
  id_log INT AUTO_INCREMENT PRIMARY KEY,
  id_order INT NOT NULL,
  memo VARCHAR(100)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO t_do_order (id_order, customer, amount) VALUES (1, 'acme', 12.50), (2, 'bolt', 7.00);
INSERT INTO t_do_order_log (id_order, memo) VALUES (1, 'created'), (2, 'created');
