-- Stand-in for the user's own database that GenerateTool's main reads
-- (jdbc:mysql://localhost:3306/aptech_student_management as db_user): a few columns to generate from.
-- db_user is made for 127.0.0.1 too, since the driver connects over TCP and the server may skip name resolution.
CREATE DATABASE IF NOT EXISTS aptech_student_management;
CREATE USER IF NOT EXISTS 'db_user'@'localhost' IDENTIFIED BY '<password>', 'db_user'@'127.0.0.1' IDENTIFIED BY '<password>';
GRANT ALL ON aptech_student_management.* TO 'db_user'@'localhost', 'db_user'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS aptech_student_management.sinh_vien (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ho_ten VARCHAR(100),
    ngay_sinh DATE,
    diem DECIMAL(4,2)
);
