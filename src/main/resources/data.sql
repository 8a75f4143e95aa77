INSERT INTO member (id, member_name, price) VALUES (1, '月度会员', 30), (2, '季度会员', 80), (3, '年度会员', 298);
