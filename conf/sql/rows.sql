# Rows a start needs, one statement a line (ExecuteCommandsMain conf/database.xml conf/sql/rows.sql)
# The unique-id counter (SqlHelper.nextUniqueId hands out ids from it, 100 at a time)
INSERT INTO tblUniqueCounter (nUniqueCounter) VALUES (1)
# The admin user for Login: password "admin", stored as the GUI sends it, Base64 of its MD5
INSERT INTO tblUsers (strUser, strPassword, strRole) VALUES ('admin', 'ISMvKXpXpadDiUoOSoAfww==', 'administrator')
INSERT INTO tblPermissions (strCommand, strRole) VALUES ('@ALL@', 'administrator')
