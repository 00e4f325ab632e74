-- Database f5db for the H2 stand-in of SQL Server.
-- CkczManager and CkczManager2 are handed this database, but the built code reads none of its
-- tables or views, so it starts empty.
SET IGNORECASE TRUE;
