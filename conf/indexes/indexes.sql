# Indexes, one statement a line; lines starting with # are comments (CreateTables conf/database.xml INDEX)
CREATE INDEX idxObjectParent ON tblObject (nParentObjectId)
CREATE INDEX idxMonitoringStatusObject ON tblMonitoringStatus (nObjectId)
