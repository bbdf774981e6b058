-- Schema of the qo web application (MariaDB / MySQL). Run after creating the database:
--   mariadb qo < WEB-INF/sql/*.sql (in name order)
SET NAMES utf8mb4;
