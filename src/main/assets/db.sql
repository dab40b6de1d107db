-- Tables of the template catalogue; DbImpl creates recent and face itself and fills these from config.json.
CREATE TABLE templates (_id INTEGER PRIMARY KEY, title TEXT, max_photos INTEGER DEFAULT 1, face_detection BOOLEAN DEFAULT 0, is_new BOOLEAN DEFAULT 0, is_animated BOOLEAN DEFAULT 0, pricing TEXT DEFAULT 'free', aspects TEXT, has_text BOOLEAN DEFAULT 0, preview TEXT, legacy_id TEXT, api_type INTEGER DEFAULT 0, order_number INTEGER DEFAULT 0);
CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, preview TEXT, _order INTEGER, type TEXT, legacy_id TEXT, new_count INTEGER DEFAULT 0, extras TEXT);
CREATE TABLE group_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, content_id INTEGER, type TEXT, extras TEXT);
CREATE TABLE tabs (_id INTEGER PRIMARY KEY, title TEXT, legacy_id TEXT, _order INTEGER, type INTEGER);
CREATE TABLE tab_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, tab_id INTEGER, content_id INTEGER, type TEXT, extras TEXT);
CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY, date TIMESTAMP);
INSERT INTO templates (_id, title, max_photos, face_detection, is_new, is_animated, pricing, aspects, has_text, preview, legacy_id, api_type) VALUES (1334, '{"en":"Emolfi"}', 1, 1, 0, 0, 'free', '1.0', 0, 'http://cdn.example/a/e/default/1334.jpg', '4emotion_app', 0);
