-- The catalog that the app copies from its assets on first run (assets/catalog.sqlite3).
-- The build turns this file into that database; MainActivity's catalog update replaces it with
-- the server's catalog.zip. Columns are the ones the queries in data/CatalogDatabase.java read.
CREATE TABLE const (_id INTEGER PRIMARY KEY, fvalue TEXT);
INSERT INTO const VALUES
  (100, 'http://127.0.0.1:8181/'),   -- exchange server base URL (stubs/exchange_server.py)
  (101, 'ezcatalog-demo-key'),       -- API key sent as "pass"
  (102, '300'), (103, '300'),        -- thumbnail width and height
  (104, '1'),                        -- related-product tabs on the product card
  (105, 'Аналоги~nСопутствующие товары~nКомплектующие~nПохожие~nАксессуары'),
  (107, '0'),                        -- price mode: the search screen shows "from the start"
  (111, 'ООО «Пример»'), (112, 'Москва, +7 495 000-00-00'),
  (201, '1');                        -- the drawer offers "Load images"

CREATE TABLE currency (_id INTEGER PRIMARY KEY, fname TEXT, fcode TEXT, fsymbol_righ TEXT,
  fdecimal_place TEXT, fstatus INTEGER, fvalue REAL);
INSERT INTO currency VALUES (1, 'Рубль', 'RUB', 'руб.', '2', 1, 1), (2, 'Доллар', 'USD', '$', '2', 0, 90);

-- Rows in depth-first order by forder; flevel 1 is the top.
CREATE TABLE category (_id INTEGER PRIMARY KEY, fname TEXT, flevel INTEGER, fparent INTEGER,
  fpcount INTEGER, forder INTEGER);
INSERT INTO category VALUES
  (1, 'Инструменты', 1, 0, 4, 1),
  (2, 'Ручной инструмент', 2, 1, 2, 2),
  (3, 'Электроинструмент', 2, 1, 2, 3),
  (4, 'Крепёж', 1, 0, 2, 4);
CREATE TABLE category_descr (category_id INTEGER, language_id INTEGER DEFAULT 0, fdescr TEXT);
INSERT INTO category_descr VALUES (2, 0, 'Инструмент для работы без электричества.');
CREATE TABLE variant_to_category (variant_id INTEGER, category_id INTEGER);

-- fprice is the base price column; fprice_opt is a second price type that a customer's
-- price_type can name.
CREATE TABLE products (_id INTEGER PRIMARY KEY, fnumber TEXT, fmodel TEXT, fname TEXT,
  fsearchtext TEXT, fimages TEXT DEFAULT '', fstate REAL DEFAULT 0, fstatetext TEXT DEFAULT '',
  fpack TEXT DEFAULT '1', fminorder REAL DEFAULT 1, fprice REAL DEFAULT 0, fpricing TEXT DEFAULT '',
  fprice_opt REAL DEFAULT 0);
INSERT INTO products (_id, fnumber, fmodel, fname, fsearchtext, fimages, fstate, fstatetext, fpack, fminorder, fprice, fprice_opt) VALUES
  (101, 'H-100', 'Молоток 500 г', 'Молоток слесарный', 'молоток слесарный h-100', 'H-100.jpg;H-100-2.jpg', 25, 'В наличии', '1', 1, 450, 400),
  (102, 'H-200', 'Отвёртка PH2', 'Отвёртка крестовая', 'отвёртка крестовая h-200', 'H-200.jpg', 40, 'В наличии', '2', 2, 120, 100),
  (103, 'E-300', 'Дрель 600 Вт', 'Дрель ударная', 'дрель ударная e-300', 'E-300.jpg', 5, 'Мало', '1', 1, 3500, 3200),
  (104, 'E-400', 'Шуруповёрт 12 В', 'Шуруповёрт аккумуляторный', 'шуруповёрт аккумуляторный e-400', '', 0, 'Под заказ', '1', 1, 5200, 4900),
  (105, 'K-500', 'М6×20, 100 шт', 'Винт с потайной головкой', 'винт с потайной головкой k-500', '', 300, 'В наличии', '100', 100, 1.5, 1.2),
  (106, 'K-600', 'М6, 100 шт', 'Гайка шестигранная', 'гайка шестигранная k-600', '', 500, 'В наличии', '100', 100, 0.8, 0.6);
CREATE TABLE product_to_category (product_id INTEGER, category_id INTEGER);
INSERT INTO product_to_category VALUES (101, 2), (102, 2), (103, 3), (104, 3), (105, 4), (106, 4);
CREATE TABLE related_products (product_id INTEGER, related_id INTEGER, related_type INTEGER);
INSERT INTO related_products VALUES (101, 102, 1), (103, 104, 0), (103, 105, 1);
CREATE TABLE products_descr (product_id INTEGER, language_id INTEGER DEFAULT 0, fdescr TEXT, fattrlist TEXT DEFAULT '');
INSERT INTO products_descr VALUES
  (101, 0, '<p>Молоток с <b>фиберглассовой</b> рукояткой.</p>', '1~tСталь~n2~t500 г'),
  (103, 0, '<p>Ударная дрель для бетона и кирпича.</p>', '1~tПластик~n2~t1,8 кг');
CREATE TABLE attrsetup (_id INTEGER PRIMARY KEY, fname TEXT);
INSERT INTO attrsetup VALUES (1, 'Материал'), (2, 'Вес');
CREATE TABLE attrsort (_id INTEGER PRIMARY KEY, ftitle TEXT, fsortfield TEXT);
INSERT INTO attrsort VALUES (1, 'По названию', 'fname'), (2, 'По цене', 'fprice'), (3, 'По артикулу', 'fnumber');
