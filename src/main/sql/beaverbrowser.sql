CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, image BLOB, thumbnail BLOB, folder INTEGER DEFAULT 1);
CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, url TEXT, folder INTEGER DEFAULT NULL);
CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT);
INSERT INTO folders (_id, description) VALUES (1, 'Default');
CREATE VIRTUAL TABLE navsuggest USING fts3 (suggest_text_1, suggest_text_2, suggest_icon_1);
CREATE TABLE appnode (key INTEGER, value TEXT);
CREATE TABLE session_cache (_id INTEGER PRIMARY KEY, tabtag INTEGER, url TEXT);
CREATE INDEX images_folder_idx ON images (folder);
CREATE TABLE bookmarkfolders (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, parentfolder INTEGER DEFAULT NULL);
CREATE INDEX bookmarks_folder_idx ON bookmarks (folder);
CREATE VIEW v_bookmarkstash AS

SELECT 
0 AS _id, 
_id AS bookmarkID, 
null AS folderID,
description AS title, 
url, 
folder AS parentfolder
FROM bookmarks
UNION ALL

SELECT 
0 AS _id, 
null AS bookmarkID, 
_id AS folderID,
description AS title,
null AS url, 
parentfolder AS parentfolder
FROM bookmarkfolders;
PRAGMA user_version = 7;
