-- ERP database (erpdb) for the H2 stand-in of SQL Server.
-- It holds the voucher tables that the fetch SQL of interface_erp (WMS database) reads, and the
-- base tables that catalog 89 (JcsjManager) takes materials, customers and departments from.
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
-- inbound ERP documents (interface_erp CRKD_1001, CRKD_1002, CRKD_08/qtrkd) and board barcodes (CRKD_1003, CRKD_1004).
-- A document is read by its serial number djlsh; zt 1 = taken by the WMS (voucher wmsdh), 0 = free.
ALTER TABLE erp_crkd ADD COLUMN IF NOT EXISTS djlsh int;
ALTER TABLE erp_crkd ADD COLUMN IF NOT EXISTS wmsdh varchar(50);
ALTER TABLE erp_crkd ADD COLUMN IF NOT EXISTS ddbh varchar(50);
ALTER TABLE erp_crkd ADD COLUMN IF NOT EXISTS bz varchar(200);
CREATE VIEW erp_rkd_v AS SELECT djlsh, djbh, djlx, djrq, CAST(djrq AS date) kprq, ghs, ghs dwmc, ddbh, bz, zt,
    CAST(NULL AS varchar(50)) bgy, CAST(NULL AS varchar(50)) slr, CAST(NULL AS varchar(50)) zlx, CAST(NULL AS varchar(50)) yhm,
    '1' sflz, '2' zl, djbh ysdh, djrq dDate, ddbh cBusCode FROM erp_crkd;
CREATE VIEW erp_rkdmx_v AS SELECT d.djlsh, m.cpbh, m.sl rksl, m.lpxx FROM erp_crkdmx m JOIN erp_crkd d ON d.djbh=m.djbh;
CREATE TABLE erp_bjtm (
    bjtxm varchar(100) NOT NULL PRIMARY KEY,
    djlx varchar(10),
    cpbh varchar(50)
);
UPDATE erp_crkd SET djlsh=1, bz='采购到货' WHERE djbh='CG240001';
INSERT INTO erp_crkd(djbh,djlx,djrq,ghs,zt,djlsh,bz) VALUES('CG240002','1001','2024-01-08','G002',0,2,'采购到货');
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('CG240002',1,'P0002',500,'20240108');
INSERT INTO erp_crkd(djbh,djlx,djrq,ghs,zt,djlsh,bz) VALUES('QT240001','1002','2024-01-09','G001',0,3,'其他入库一');
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('QT240001',1,'P0001',200,'20240109');
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('QT240001',2,'P0002',300,'20240109');
INSERT INTO erp_crkd(djbh,djlx,djrq,ghs,zt,djlsh,bz) VALUES('QT240002','1002','2024-01-10','G002',0,4,'其他入库二');
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('QT240002',1,'C1001',10,'20240110');
INSERT INTO erp_crkd(djbh,djlx,djrq,ghs,zt,djlsh,ddbh,bz) VALUES('PK240001','08','2024-01-11','G001',0,5,'DD240001','平库到货');
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('PK240001',1,'P0001',50,'20240111');
INSERT INTO erp_bjtm(bjtxm,djlx,cpbh) VALUES('BJ2401001','1003','P0001');
INSERT INTO erp_bjtm(bjtxm,djlx,cpbh) VALUES('BJ2401002','1003','P0002');
INSERT INTO erp_bjtm(bjtxm,djlx,cpbh) VALUES('BJ2401003','1004','C1001');
INSERT INTO erp_bjtm(bjtxm,djlx,cpbh) VALUES('BJ2401004','1004','C1002');

-- ERP base data that the WMS downloads (catalog 89, JcsjManager): materials and their
-- categories, customers, suppliers and departments, each keyed by the code the WMS table uses and
-- with the same column names as the WMS table
CREATE TABLE erp_wzlb (
    dm varchar(100) NOT NULL PRIMARY KEY,
    mc varchar(100)
);
CREATE TABLE erp_cpxx (
    cpbh varchar(100) NOT NULL PRIMARY KEY,
    cpmc varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    jldw varchar(100),
    wzlb varchar(100)
);
CREATE TABLE erp_khxx (
    dm varchar(100) NOT NULL PRIMARY KEY,
    mc varchar(100),
    jianc varchar(100),
    lxr varchar(100),
    lxdh varchar(100),
    shdz varchar(100)
);
CREATE TABLE erp_gysxx (
    dm varchar(100) NOT NULL PRIMARY KEY,
    mc varchar(100),
    jianc varchar(100),
    lxr varchar(100),
    lxdh varchar(100),
    txdz varchar(100)
);
CREATE TABLE erp_department (
    dm varchar(100) NOT NULL PRIMARY KEY,
    mc varchar(100)
);
INSERT INTO erp_wzlb(dm,mc) VALUES('01','原材料');
INSERT INTO erp_wzlb(dm,mc) VALUES('02','成品');
INSERT INTO erp_wzlb(dm,mc) VALUES('03','辅料');
INSERT INTO erp_cpxx(cpbh,cpmc,cpgg1,cpgg2,jldw,wzlb) VALUES('P0001','螺钉M6','M6x20','','个','01');
INSERT INTO erp_cpxx(cpbh,cpmc,cpgg1,cpgg2,jldw,wzlb) VALUES('P0003','垫圈M6','M6','','个','01');
INSERT INTO erp_cpxx(cpbh,cpmc,cpgg1,cpgg2,jldw,wzlb) VALUES('F0001','包装箱','600x400x300','','个','03');
INSERT INTO erp_khxx(dm,mc,jianc,lxr,lxdh,shdz) VALUES('K001','华东贸易有限公司','华东','王经理','021-1234567','上海市浦东新区');
INSERT INTO erp_khxx(dm,mc,jianc,lxr,lxdh,shdz) VALUES('K003','北方车业有限公司','北方','赵经理','010-5555555','北京市大兴区');
INSERT INTO erp_gysxx(dm,mc,jianc,lxr,lxdh,txdz) VALUES('G001','宁波紧固件厂','宁波紧固','陈工','0574-888888','宁波市');
INSERT INTO erp_gysxx(dm,mc,jianc,lxr,lxdh,txdz) VALUES('G003','无锡包装材料厂','无锡包装','钱工','0510-333333','无锡市');
INSERT INTO erp_department(dm,mc) VALUES('01','仓储部');
INSERT INTO erp_department(dm,mc) VALUES('03','质检部');


-- outbound documents of the ERP and the vouchers it numbers for WMS outbound orders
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

-- 销售出库 documents have their serial number, which the chooser hands to 88/6 (CRKD_2001)
UPDATE erp_crkd SET djlsh=6 WHERE djbh='XS240001';
INSERT INTO erp_crkd(djbh,djlx,djrq,khbh,zt,djlsh) VALUES('XS240002','2001',CURRENT_DATE,'K002',0,7);
INSERT INTO erp_crkdmx(djbh,mxbh,cpbh,sl,lpxx) VALUES('XS240002',1,'P0001',8,NULL);
