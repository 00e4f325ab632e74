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

-- issue 15d: outbound documents of the ERP and the vouchers it numbers for WMS outbound orders
-- djlx: QTCK other outbound (interface qtckd), 2002 其他出库 (CRKD_2002), BY 搬运单, LY 领用单,
-- TL 退料单, TH 退货出库单, THR 退货入库单, WMS a voucher numbered for a WMS order (88/11, wmsdh).
-- ck is the ERP warehouse of a document (88/131 answers it); zt 0 = not yet taken by the WMS.
CREATE TABLE erp_ckd (
    djlsh int NOT NULL PRIMARY KEY,
    djbh varchar(50) NOT NULL UNIQUE,
    djlx varchar(10),
    dDate datetime,
    cBusCode varchar(50),
    shdw varchar(50),
    zlx varchar(10),
    yhm varchar(50),
    bz varchar(200),
    sflz varchar(1) DEFAULT '1',
    zl varchar(1) DEFAULT '2',
    ck varchar(20),
    zt int DEFAULT 0,
    wmsdh varchar(100)
);
CREATE TABLE erp_ckdmx (
    djlsh int NOT NULL,
    mxbh int NOT NULL,
    cpbh varchar(50),
    cpmc varchar(100),
    shsl decimal(18,3),
    lpxx varchar(50),
    PRIMARY KEY (djlsh, mxbh)
);
-- the outbound documents as the WMS's choosers read them (a chooser's date condition names djrq)
CREATE VIEW erp_ckd_v AS SELECT djlsh, djbh, djlx, dDate djrq, CAST(dDate AS date) kprq, shdw khbh, sflz, zl, zt FROM erp_ckd;
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(101,'QC0101','QTCK',CURRENT_DATE,'DD0101','K001','张三','其他出库',NULL);
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(102,'QC0102','QTCK',CURRENT_DATE,'DD0102','K002','张三',NULL,NULL);
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(201,'QT0201','2002',CURRENT_DATE,NULL,'K001','李四',NULL,NULL);
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(202,'QT0202','2002',CURRENT_DATE,NULL,'K002','李四',NULL,NULL);
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(301,'BY0301','BY',CURRENT_DATE,NULL,'GW01','王五',NULL,'091020');
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(401,'LY0401','LY',CURRENT_DATE,NULL,'GW01','王五',NULL,'091020');
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(402,'TL0402','TL',CURRENT_DATE,NULL,'GW01','王五',NULL,'091020');
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(501,'TH0501','TH',CURRENT_DATE,NULL,'K001','赵六',NULL,NULL);
INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,cBusCode,shdw,yhm,bz,ck) VALUES(601,'TR0601','THR',CURRENT_DATE,NULL,'K002','赵六',NULL,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(101,1,'C1001','电池包A',2,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(101,2,'C1002','电池包B',1,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(102,1,'P0001','螺钉M6',50,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(201,1,'P0002','螺母M6',30,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(202,1,'P0001','螺钉M6',15,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(301,1,'P0001','螺钉M6',20,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(401,1,'P0002','螺母M6',40,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(402,1,'P0002','螺母M6',5,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(501,1,'C1001','电池包A',1,NULL);
INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(601,1,'C1002','电池包B',3,NULL);
