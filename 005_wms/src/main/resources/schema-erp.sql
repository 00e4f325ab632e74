-- ERP database (erpdb) for the H2 stand-in of SQL Server.
-- The server managers are handed this database but read none of its tables in the built code;
-- it holds the voucher tables that the fetch SQL of interface_erp (WMS database) reads.
SET IGNORECASE TRUE;
CREATE TABLE erp_crkd (
    djbh varchar(50) NOT NULL PRIMARY KEY,
    djlx varchar(10),
    djrq datetime,
    ghs varchar(50),
    khbh varchar(50),
    zt int DEFAULT 0
);
CREATE TABLE erp_crkdmx (
    djbh varchar(50) NOT NULL,
    mxbh int NOT NULL,
    cpbh varchar(50),
    sl decimal(18,3),
    lpxx varchar(50),
    PRIMARY KEY (djbh, mxbh)
);
INSERT INTO erp_crkd(djbh,djlx,djrq,ghs,khbh,zt) VALUES('CG240001','1001','2024-01-05','G001',NULL,0);
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('CG240001',1,'P0001',1000,'20240105');
INSERT INTO erp_crkd(djbh,djlx,djrq,ghs,khbh,zt) VALUES('XS240001','2001','2024-01-06',NULL,'K001',0);
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('XS240001',1,'C1001',5,'20240101');
