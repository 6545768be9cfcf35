-- The descriptions database (assets/descr.sqlite3): the app opens it and queries nothing, so it
-- is an empty SQLite file.
PRAGMA user_version = 1;
