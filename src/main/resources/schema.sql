CREATE TABLE member (
    id INT PRIMARY KEY,
    member_name VARCHAR(64) NOT NULL,
    price INT NOT NULL
);

CREATE TABLE orders (
    id INT AUTO_INCREMENT PRIMARY KEY,
    trade_no VARCHAR(32) NOT NULL UNIQUE,
    goods_name VARCHAR(64),
    goods_num INT,
    order_status INT,
    user_id INT,
    goods_id VARCHAR(32),
    transaction_id VARCHAR(64),
    pay_way INT,
    create_time TIMESTAMP,
    succeed_time TIMESTAMP,
    success_return INT DEFAULT 0,
    price INT,
    trade_type INT
);

CREATE TABLE consume_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    trade_no VARCHAR(32),
    goods_name VARCHAR(64),
    price INT,
    create_time TIMESTAMP
);
