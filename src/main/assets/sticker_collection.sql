-- Tables of the sticker collection (stickers.db); the sync replaces every group but 10000.
CREATE TABLE inapp (
 inapp_product_id TEXT PRIMARY KEY,
 is_paid_up INTEGER NOT NULL DEFAULT 0);
CREATE TABLE sticker_collection_group (
 _id INTEGER PRIMARY KEY,
 g_name TEXT NOT NULL UNIQUE,
 g_icon TEXT,
 title TEXT,
 _order INTEGER NOT NULL DEFAULT 0,
 is_loaded INTEGER NOT NULL DEFAULT 0,
 is_paid INTEGER NOT NULL DEFAULT 0,
 inapp_product_id TEXT,
 price TEXT,
 apk_id_suffix TEXT,
 event TEXT,
 is_new INTEGER NOT NULL DEFAULT 0);
CREATE TABLE sticker_collection (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 group_id INTEGER NOT NULL,
 name TEXT NOT NULL,
 UNIQUE (group_id, name));
INSERT INTO sticker_collection_group (_id, g_name, g_icon, title, _order, is_loaded, is_paid, is_new) VALUES (10000, 'popular', 'star', 'Popular', 0, 1, 0, 0);
INSERT INTO sticker_collection (group_id, name) VALUES (10000, 'star');
INSERT INTO sticker_collection (group_id, name) VALUES (10000, 'heart');
INSERT INTO sticker_collection (group_id, name) VALUES (10000, 'smile');
INSERT INTO sticker_collection (group_id, name) VALUES (10000, 'cloud');
INSERT INTO sticker_collection (group_id, name) VALUES (10000, 'leaf');
INSERT INTO sticker_collection (group_id, name) VALUES (10000, 'crown');
