-- File operations: the attachment table FileBean writes (do_file) and reads (qo_file, qo_v_file_id),
-- and a small table whose attachment column addfile0/delfile0 edit.
SET NAMES utf8mb4;
DROP VIEW IF EXISTS v_file_id;
DROP TABLE IF EXISTS file_id;
CREATE TABLE file_id (
  id_file INT NOT NULL PRIMARY KEY,
  modu VARCHAR(50),
  id_module VARCHAR(50),
  filename VARCHAR(200),
  id_area VARCHAR(20),
  memo VARCHAR(200),
  dt_upload VARCHAR(10),
  tm_upload VARCHAR(8)
) DEFAULT CHARSET=utf8mb4;
CREATE VIEW v_file_id AS SELECT id_file, modu, id_module, filename, id_area, memo, dt_upload, tm_upload FROM file_id;
DROP TABLE IF EXISTS fo_doc;
CREATE TABLE fo_doc (
  id_doc VARCHAR(20) NOT NULL PRIMARY KEY,
  title VARCHAR(100),
  file0 VARCHAR(50)
) DEFAULT CHARSET=utf8mb4;
INSERT INTO fo_doc (id_doc, title, file0) VALUES ('1', 'first document', '');
