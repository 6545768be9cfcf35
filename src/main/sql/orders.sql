-- The orders database that the app copies from its assets on first run (assets/orders.sqlite3),
-- at version 3, the last step of OrderDatabase.upgradeDatabase (const 0). Columns are the ones
-- data/OrderDatabase.java reads and writes.
CREATE TABLE const (_id INTEGER PRIMARY KEY, fvalue TEXT);
INSERT INTO const VALUES
  (0, '3'),        -- schema version
  (1, '0'),        -- 1: product pages come from the server
  (2, '0'),        -- 1: login is required at start
  (3, '1'),        -- payment method choice on the order
  (4, '1'),        -- shipping method choice on the order
  (5, '0'), (6, '0'),  -- single customer id / dealer id: none
  (8, '1'),        -- catalog as a tree (0: grid)
  (9, '0'),        -- 1: registration is hidden
  (10, '2'),       -- discounts screen: overall and per category
  (12, '2397f3'), (13, '65b5f6'),
  (15, '0'), (16, '0'),
  (20, '1'), (21, '1'), (22, '1'),
  (23, '1'), (24, '1'), (25, '1'), (26, '1'),  -- city, phone, company, INN shown
  (100, 'fname'),  -- sort key
  (101, '1'),      -- images from the network
  (102, '0'),      -- selected customer: none
  (103, '0'),      -- search from the start of the text
  (104, '0'),      -- overall discount
  (105, ''),       -- per-category discounts "id:value;..."
  (200, ''),       -- hash of the installed catalog
  (201, '');       -- date of the last catalog update

CREATE TABLE customer (_id INTEGER PRIMARY KEY AUTOINCREMENT, fnumber TEXT DEFAULT '',
  fname TEXT DEFAULT '', femail TEXT DEFAULT '', fsync_id INTEGER NOT NULL DEFAULT 0,
  fcity TEXT DEFAULT '', fphone TEXT DEFAULT '', fcompany TEXT DEFAULT '', finn TEXT DEFAULT '',
  fprice_type TEXT DEFAULT 'fprice', fpricing TEXT NOT NULL DEFAULT '',
  fdiscount_value REAL NOT NULL DEFAULT 0, fright_locked INTEGER NOT NULL DEFAULT 0,
  fdealer_id INTEGER DEFAULT 0, fstate_type INTEGER DEFAULT 0, fright_update INTEGER DEFAULT 0,
  fright_order INTEGER DEFAULT 0, fright_export INTEGER DEFAULT 0,
  fcategory_variant_id INTEGER NOT NULL DEFAULT 0);
CREATE TABLE dealer (_id INTEGER PRIMARY KEY AUTOINCREMENT, fnumber TEXT DEFAULT '');
CREATE TABLE customer_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, fcustomer_id INTEGER,
  faddress TEXT DEFAULT '', faddress_uid TEXT NOT NULL DEFAULT '');

CREATE TABLE payment_method (_id INTEGER PRIMARY KEY, pm_name TEXT, pm_need_shipping INTEGER, pm_order INTEGER);
INSERT INTO payment_method VALUES (1, 'Наличными при получении', 1, 1), (2, 'Безналичный расчёт', 1, 2);
CREATE TABLE shipping_method (_id INTEGER PRIMARY KEY, sm_name TEXT, sm_need_addr INTEGER, sm_order INTEGER);
INSERT INTO shipping_method VALUES (1, 'Самовывоз', 0, 1), (2, 'Доставка по адресу', 1, 2);

CREATE TABLE customer_order_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, fname TEXT);
INSERT INTO customer_order_state VALUES (1, 'Новый');
-- A new order starts in state 1 with the first payment and shipping methods.
CREATE TABLE customer_order (_id INTEGER PRIMARY KEY AUTOINCREMENT, fnumber TEXT DEFAULT '',
  fdate TEXT DEFAULT '', fqty REAL DEFAULT 0, famount REAL DEFAULT 0, fsync_id INTEGER DEFAULT 0,
  fsync_state INTEGER DEFAULT 0, fstate_id INTEGER DEFAULT 1, fstate_type INTEGER DEFAULT 0,
  fcustomer_id INTEGER DEFAULT 0, fpayment_id INTEGER DEFAULT 1,
  fpayment_name TEXT DEFAULT 'Наличными при получении', fshipping_id INTEGER DEFAULT 1,
  fshipping_name TEXT DEFAULT 'Самовывоз', fcustomer_addr TEXT DEFAULT '',
  fannotation TEXT DEFAULT '', fcustomer_addr_uid TEXT NOT NULL DEFAULT '');
-- Row 0 stands for the cart (order id 0 of customer_order_product) and is left out of the list.
INSERT INTO customer_order (_id, fnumber) VALUES (0, '');
CREATE TABLE customer_order_product (_id INTEGER PRIMARY KEY AUTOINCREMENT,
  forder_id INTEGER NOT NULL DEFAULT 0, fproduct_id INTEGER DEFAULT 0,
  fcategory_id INTEGER NOT NULL DEFAULT 0, fnumber TEXT DEFAULT '', fmodel TEXT DEFAULT '',
  fname TEXT DEFAULT '', fpack TEXT DEFAULT '1', fminorder REAL DEFAULT 1, fprice REAL DEFAULT 0,
  fqty REAL DEFAULT 0, famount REAL DEFAULT 0, fannotation TEXT DEFAULT '', foptions TEXT DEFAULT '',
  foptions_id INTEGER NOT NULL DEFAULT 0, fattrlist TEXT NOT NULL DEFAULT '',
  fimages TEXT NOT NULL DEFAULT '', ftag INTEGER NOT NULL DEFAULT 0,
  finvoice_price REAL NOT NULL DEFAULT 0, finvoice_qty REAL NOT NULL DEFAULT 0,
  finvoice_amount REAL NOT NULL DEFAULT 0);
CREATE TABLE customer_order_state_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,
  forder_id INTEGER, forder_state_id INTEGER, fdate_added TEXT DEFAULT '',
  forder_status_sign INTEGER NOT NULL DEFAULT 0, fcomment TEXT NOT NULL DEFAULT '');

-- Drawer information pages are the rows of type 0.
CREATE TABLE content (_id INTEGER PRIMARY KEY AUTOINCREMENT, ftitle TEXT, fdescr TEXT,
  fassets_filename TEXT DEFAULT '', fcontent_type INTEGER DEFAULT 0, fcreatedate TEXT DEFAULT '',
  forder INTEGER DEFAULT 0, fmodifydate DATETIME, fcontent_category_id INTEGER NOT NULL DEFAULT 0);
INSERT INTO content (_id, ftitle, fdescr, fcontent_type, forder) VALUES
  (1, 'О компании', '<p>Оптовые поставки инструмента и крепежа.</p>', 0, 1),
  (2, 'Доставка и оплата', '<p>Доставка по городу — на следующий день.</p>', 0, 2);

CREATE TABLE ticket_post (_id integer primary key autoincrement not null,
  fparent_id integer default 0 not null, freceiver_id integer default 0 not null,
  freceiver_name text NOT NULL DEFAULT '', fsync_id integer default 0 not null,
  fsync_state integer default 0 not null, fticket_number varchar(100) default '' not null,
  fticket_status integer default 0 not null, fticket_theme varchar(500) NOT NULL DEFAULT '',
  fticket_text text NOT NULL DEFAULT '', fticket_rcdata text NOT NULL DEFAULT '',
  fdate_added text NOT NULL DEFAULT '', fmodify_added text NOT NULL DEFAULT '',
  fticket_rate integer default 0 not null, ficket_io integer default 0 not null,
  forder integer default 0 not null);
