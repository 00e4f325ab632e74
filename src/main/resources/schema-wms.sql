-- WMS database for the H2 stand-in of SQL Server
-- (MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE).
-- Tables, views and the CREATE ALIAS procedures the server and client SQL names. Rows: seed-wms.sql.

-- SQL Server compares text case-insensitively (default collation): text columns created below do too.
SET IGNORECASE TRUE;

-- ---------- login, rights, modules ----------
CREATE TABLE ZC_YHXX (
    yhm varchar(50) NOT NULL PRIMARY KEY,
    mm varchar(100),
    xm varchar(50),
    qxdh varchar(50),
    jbjs varchar(50),
    bgck varchar(200),
    gzbm varchar(50),
    保管物资质量状态 varchar(100),
    sfky int DEFAULT 1,
    state int DEFAULT 0,
    bz varchar(4000)
);
CREATE TABLE zc_yhmkqx (
    yhm varchar(50) NOT NULL,
    mkbm varchar(50) NOT NULL,
    qx int DEFAULT 0,
    PRIMARY KEY (yhm, mkbm)
);
-- module list: className "." = folder, ".pkg.Class" = screen, "" = right only (not in the tree)
CREATE TABLE sys_module (
    mkbm varchar(50) NOT NULL PRIMARY KEY,
    mkmc varchar(100),
    className varchar(200) DEFAULT '',
    sx int
);

-- ---------- configuration, log, counters, code tables ----------
CREATE TABLE sys_config (
    ID_pzx varchar(100) NOT NULL PRIMARY KEY,
    pzsm varchar(200),
    mrz varchar(4000),
    dqz varchar(4000),
    sjlx varchar(50),
    qzfw varchar(4000),
    bz varchar(4000),
    xgsj datetime
);
CREATE TABLE sys_log (
    czsj datetime DEFAULT GETDATE(),
    rq datetime,
    yhm varchar(50),
    czsjb varchar(100),
    czms varchar(4000),
    djbh varchar(50),
    zy varchar(100)
);
-- one-row application table (H2 has no DUAL of its own in this mode that the SQL could rely on)
CREATE TABLE dual (
    封账标记 int DEFAULT 0,
    封账日期 datetime,
    zjldcksj datetime
);
CREATE TABLE instNo (
    currentNo int NOT NULL
);
-- SerialNumber's counters (created here so that the seed can set them past its own numbers)
CREATE TABLE sys_serial_number (
    id varchar(100) NOT NULL PRIMARY KEY,
    currentNo bigint NOT NULL
);
CREATE TABLE sys_string_resource (
    locale varchar(20) NOT NULL,
    id varchar(100) NOT NULL,
    caption varchar(4000),
    PRIMARY KEY (locale, id)
);
CREATE TABLE sys_hanzi_pinyin (
    hanzi varchar(10) NOT NULL PRIMARY KEY,
    zjm varchar(10)
);
CREATE TABLE sys_external_tools (
    title varchar(100),
    command varchar(4000),
    keystroke varchar(50),
    orderIndex int
);
CREATE TABLE sys_SQL_statements (
    ID varchar(100) NOT NULL PRIMARY KEY,
    SQL_string varchar(8000)
);
CREATE TABLE interface_erp (
    id varchar(50) NOT NULL PRIMARY KEY,
    remark varchar(200),
    fetchAllSql varchar(8000),
    fetchOneSql varchar(8000),
    fetchDetailSql varchar(8000),
    stateUpdateSql varchar(8000)
);
CREATE TABLE usun_dm_mc_dzb (
    sbm varchar(50) NOT NULL,
    dm varchar(50) NOT NULL,
    mc varchar(200),
    sx int,
    blsx1 varchar(200),
    BLSX2 varchar(200),
    blsx3 varchar(200),
    blsx4 varchar(200),
    blsx5 varchar(200),
    blsx6 varchar(200),
    PRIMARY KEY (sbm, dm)
);
-- selectable inputs (ObjectFactory.createSelection)
CREATE TABLE xzsrx (
    sbm varchar(50) NOT NULL,
    xx varchar(200) NOT NULL,
    zjm varchar(50),
    PRIMARY KEY (sbm, xx)
);

-- ---------- base data ----------
CREATE TABLE ckxx (
    dm varchar(20) NOT NULL PRIMARY KEY,
    mc varchar(100),
    sfpk varchar(10) DEFAULT '0',
    pxx varchar(200),
    flagHasKzkw varchar(10) DEFAULT '0',
    flagHasXnkw varchar(10) DEFAULT '0',
    flagTpzx varchar(10) DEFAULT '0',
    zjjsr datetime,
    zzjsr datetime
);

-- ---------- framework stores (SysManager, RMAccesser) ----------
CREATE TABLE sys_table_fields (
    tableName varchar(100) NOT NULL,
    fieldCode varchar(100) NOT NULL,
    fieldCaption varchar(200),
    dataType varchar(50),
    PRIMARY KEY (tableName, fieldCode)
);
CREATE TABLE usun_report_model (
    mc varchar(200) NOT NULL PRIMARY KEY,
    pageconfig varbinary(1000000),
    ztdx int
);
CREATE TABLE usun_ticket_model (
    mc varchar(200) NOT NULL PRIMARY KEY,
    pagedata varbinary(1000000),
    objects varbinary(1000000)
);
CREATE TABLE ACC_TO_WMS_CODE (
    banz varchar(100),
    bar_code varchar(100),
    Batch varchar(100),
    cpbh varchar(100),
    gwh varchar(100),
    palno varchar(100),
    port varchar(100),
    Quant decimal(18,3),
    rkkw varchar(100),
    status varchar(100),
    生产订单号 varchar(100)
);
CREATE TABLE applyEmptyPallet (
    createTime datetime,
    deviceCode varchar(100),
    status varchar(100)
);
CREATE TABLE barcodeInfo (
    barcode varchar(100),
    buildno varchar(100),
    cpbh varchar(100),
    floorno varchar(100),
    housetype varchar(100),
    MAXNUMBER int,
    orderno varchar(100),
    packetindex int,
    packetnum int,
    palletnum int,
    projectno varchar(100),
    status varchar(100),
    shippingdate datetime
);
CREATE TABLE bound_cells (
    dczt varchar(100),
    tpbh varchar(100)
);
CREATE TABLE ck_qckc (
    kwbh varchar(100),
    zt varchar(100)
);
CREATE TABLE ckd (
    bgy varchar(100),
    bz varchar(4000),
    ckbh varchar(100),
    ckdh varchar(100) NOT NULL,
    cklx varchar(100),
    ddbh varchar(100),
    djbh varchar(100),
    djlsh int,
    djlx varchar(100),
    djzt varchar(100),
    khbh varchar(100),
    llr varchar(100),
    scsj datetime,
    sflz varchar(100),
    shdw varchar(100),
    shr varchar(100),
    shrq datetime,
    shsj datetime,
    xqgw varchar(100),
    xzrq datetime,
    yhm varchar(100),
    zl varchar(100),
    zlx varchar(100),
    zt varchar(100),
    限定出库口 varchar(100),
    shjs decimal(18,3),
    PRIMARY KEY (ckdh)
);
CREATE TABLE ckdmx (
    ckdh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    ghs varchar(100),
    jldw varchar(100),
    jzl decimal(18,3),
    lpxx varchar(100),
    mxbh int,
    scdw varchar(100),
    shsl decimal(18,3),
    yapsl decimal(18,3),
    zlqk varchar(100),
    fz varchar(100),
    cpbh varchar(100),
    dj decimal(18,3),
    jhj decimal(18,3),
    js decimal(18,3),
    zlzt varchar(100),
    yqfhsl decimal(18,3),
    txm varchar(100),
    ERP_ROW_ID varchar(100),
    jcddbh varchar(100),
    tpxl varchar(100),
    orderno varchar(100),
    wapsl decimal(18,3),
    shrq datetime,
    dqkc decimal(18,3),
    buildno varchar(100)
);
CREATE TABLE ckzl (
    buildno varchar(100),
    bzl decimal(18,3),
    ckmc varchar(100),
    ckqrzt varchar(100),
    cpbh varchar(100),
    floorno varchar(100),
    gydw varchar(100),
    hkzt varchar(100),
    housetype varchar(100),
    jlh int,
    kcbz varchar(4000),
    kwbh varchar(100),
    lpxx varchar(100),
    mxbh int,
    orderno varchar(100),
    packetindex int,
    packetnum int,
    pkcsl decimal(18,3),
    pzbh varchar(100),
    scsj datetime,
    shippingdate datetime,
    sl decimal(18,3),
    tpbh varchar(100),
    tpcrk varchar(100),
    txm varchar(100),
    wcsj datetime,
    ykcs int,
    ysbj varchar(100),
    zlbh int,
    zlzt varchar(100),
    zt varchar(100),
    fz varchar(100),
    GWBH varchar(100),
    ckqrsj datetime,
    ckqrsl decimal(18,3),
    cksl decimal(18,3),
    czr varchar(100),
    xqsl decimal(18,3),
    js decimal(18,3),
    ckkw varchar(100)
);
CREATE TABLE cpfjxx (
    cpbh varchar(100) NOT NULL,
    fjmc varchar(100) NOT NULL,
    bz varchar(4000),
    fjsl decimal(18,3),
    PRIMARY KEY (cpbh, fjmc)
);
CREATE TABLE cpkcxx (
    jhj decimal(18,3),
    assetcode varchar(100),
    BoxNo varchar(100),
    buildno varchar(100),
    bz varchar(4000),
    ckmc varchar(100),
    color varchar(100),
    colorname varchar(100),
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    gydw varchar(100),
    jldw varchar(100),
    jlh int,
    jzl decimal(18,3),
    kwbh varchar(100),
    lpxx varchar(100),
    modulecode varchar(100),
    orderno varchar(100),
    packetindex int,
    producetime datetime,
    rksj datetime,
    sl decimal(18,3),
    tpbh varchar(100),
    txm varchar(100),
    wzlb varchar(100),
    zlzt varchar(100),
    scrq datetime,
    packetnum int
);
CREATE TABLE cpPdd (
    bz varchar(4000),
    ckmc varchar(100),
    dh varchar(100),
    rq datetime,
    yhm varchar(100),
    托盘即时回库 varchar(100)
);
CREATE TABLE cpPddMx (
    bz varchar(4000),
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    gydw varchar(100),
    hkzt varchar(100),
    jldw varchar(100),
    jlh int,
    jzl decimal(18,3),
    kwbh varchar(100),
    lpxx varchar(100),
    maoz decimal(18,3),
    piz decimal(18,3),
    qczt varchar(100),
    sjsl decimal(18,3),
    tpbh varchar(100),
    txm varchar(100),
    yk decimal(18,3),
    ykcs decimal(18,3),
    zlbh int,
    zlzt varchar(100)
);
CREATE TABLE cpptm (
    color varchar(100),
    cpbh varchar(100),
    gyslpxx varchar(4000),
    dysl int,
    id int,
    sl int,
    zt varchar(100),
    zxrq datetime
);
CREATE TABLE cpptm_bak (
    color varchar(100),
    cpbh varchar(100),
    gyslpxx varchar(4000),
    lpxx varchar(100),
    sl int,
    txm varchar(100),
    zxrq datetime,
    id int,
    scsj datetime
);
CREATE TABLE cprkd (
    bgy varchar(100),
    bz varchar(4000),
    ckbh varchar(100),
    djbh varchar(100),
    djlsh int,
    djlx varchar(100),
    djmc varchar(100),
    djzt varchar(100),
    easId varchar(100),
    ghs varchar(100),
    lx varchar(100),
    scsj datetime,
    sflz varchar(100),
    shr varchar(100),
    shsj datetime,
    slr varchar(100),
    txm varchar(100),
    yhm varchar(100),
    ysdh varchar(100) NOT NULL,
    ysrq datetime,
    zl varchar(100),
    zt varchar(100),
    cfck varchar(100),
    cpbh varchar(100),
    lpxx varchar(100),
    mxbh int,
    rkpz varchar(100),
    sl decimal(18,3),
    yapsl decimal(18,3),
    PRIMARY KEY (ysdh)
);
CREATE TABLE cprkdmx (
    color varchar(100),
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    entryId int,
    fjldw varchar(100),
    jzl decimal(18,3),
    lpxx varchar(100),
    mxbh int,
    orderno varchar(100),
    scrq datetime,
    sfmd varchar(100),
    yapsl decimal(18,3),
    ysdh varchar(100),
    zlzt varchar(100),
    cfck varchar(100),
    cpgg2 varchar(100),
    jldw varchar(100),
    mpgz varchar(100),
    mpjzl decimal(18,3),
    rkpz varchar(100),
    sl decimal(18,3),
    rksl decimal(18,3),
    dj decimal(18,3),
    jhj decimal(18,3),
    buildno varchar(100),
    floorno varchar(100),
    bz varchar(4000),
    txm varchar(100),
    wapsl decimal(18,3),
    wzlb varchar(100),
    dqkc decimal(18,3)
);
CREATE TABLE cprkzl (
    banz varchar(100),
    boxno varchar(100),
    buildno varchar(100),
    bzl decimal(18,3),
    cfwzxx varchar(4000),
    ckmc varchar(100),
    cldm varchar(100),
    color varchar(100),
    cpbh varchar(100),
    czr varchar(100),
    ERP_ROW_ID varchar(100),
    fjldw varchar(100),
    floorno varchar(100),
    gydw varchar(100),
    gyslpxx varchar(4000),
    gzjg varchar(100),
    housetype varchar(100),
    jlh int,
    kcbz varchar(4000),
    kwbh varchar(100),
    lpxx varchar(100),
    lyzk varchar(100),
    piz decimal(18,3),
    maoz decimal(18,3),
    mxbh int,
    orderno varchar(100),
    packetindex int,
    packetnum int,
    pch varchar(100),
    pzbh varchar(100),
    qczt varchar(100),
    remark varchar(4000),
    scrq datetime,
    scsj datetime,
    sfqzcg varchar(100),
    shippingdate datetime,
    sl decimal(18,3),
    tpbh varchar(100),
    tpcrk varchar(100),
    txm varchar(100),
    wcsj datetime,
    wpgd decimal(18,3),
    ykcs decimal(18,3),
    zlbh int,
    zlzt varchar(100),
    zt varchar(100) DEFAULT '0',
    rksl decimal(18,3)
);
CREATE TABLE cpxx (
    pmh varchar(100),
    bz varchar(4000),
    bzqkn int,
    cd decimal(18,3),
    cfkwFqsx varchar(100),
    code varchar(100),
    color varchar(100),
    cpbh varchar(100) NOT NULL,
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    creation_date datetime,
    dz decimal(18,3),
    gd decimal(18,3),
    jhj decimal(18,3),
    jldw varchar(100),
    jxqTqYjts int,
    jzl decimal(18,3),
    kcsx decimal(18,3),
    kcxx decimal(18,3),
    kd decimal(18,3),
    last_update_date datetime,
    maxceng int,
    minceng int,
    sfyx varchar(100) DEFAULT '1',
    StackRule varchar(100),
    tongdao varchar(100),
    tpxl varchar(100),
    txm varchar(100),
    wzlb varchar(100),
    zjcfkw varchar(100),
    zjm varchar(100),
    aqkc decimal(18,3),
    flagsfmj varchar(100) DEFAULT '0',
    bgwz varchar(100),
    jxh varchar(100),
    flagLpxx varchar(100),
    blpCfkw varchar(100),
    tiji decimal(18,3),
    xilieh varchar(100),
    yxq varchar(100),
    djzq varchar(100),
    pinzhbh varchar(100),
    spf1 varchar(50),
    PRIMARY KEY (cpbh)
);
CREATE TABLE cpzkzl (
    bz varchar(4000),
    czr varchar(100),
    zcck varchar(100),
    zckw varchar(100),
    zckwkc decimal(18,3),
    zctp varchar(100),
    zlbh int,
    zrck varchar(100),
    zrkw varchar(100),
    zrkwkc decimal(18,3),
    zrtp varchar(100),
    zt varchar(100),
    scsj datetime DEFAULT GETDATE(),
    wcsj datetime
);
CREATE TABLE cpZkzlMX (
    CPBH varchar(100),
    CPMC varchar(100),
    JLH varchar(100),
    JZL varchar(100),
    LPXX varchar(100),
    SL varchar(100),
    TXM varchar(100),
    YKCS varchar(100),
    zlbh int,
    ZLZT varchar(100)
);
CREATE TABLE crkdjwltm (
    barCode varchar(100),
    bjtxm varchar(100),
    cpbh varchar(100),
    djh varchar(100),
    isPrinted varchar(100),
    mxbh int,
    Producer varchar(100),
    tpbh varchar(100)
);
CREATE TABLE Department (
    bz varchar(4000),
    creation_date datetime,
    dm varchar(100) NOT NULL,
    mc varchar(100),
    mjbm varchar(100),
    sfyx varchar(100),
    zjm varchar(100),
    PRIMARY KEY (dm)
);
CREATE TABLE ERP_WMS_JCSJ (
    bz varchar(4000),
    cs varchar(100),
    czlx varchar(100),
    fksj datetime,
    sjlb varchar(100),
    xfsj datetime,
    zbjlh varchar(100),
    zt varchar(100)
);
CREATE TABLE gysxx (
    bz varchar(4000),
    creation_date datetime,
    dm varchar(100) NOT NULL,
    erp_id varchar(100),
    fhdlxdh varchar(100),
    fhdz varchar(100),
    jianc varchar(100),
    khyh varchar(100),
    lxdh varchar(100),
    lxr varchar(100),
    mc varchar(100),
    sfyx varchar(100),
    shuihao varchar(100),
    swdjzyxq varchar(100),
    tax varchar(100),
    txdz varchar(100),
    wtsyxq varchar(100),
    xkzyxq varchar(100),
    yb varchar(100),
    yhzh varchar(100),
    ysfs varchar(100),
    ywy varchar(100),
    yyzzyxq varchar(100),
    zjm varchar(100),
    zlbzxyyxq varchar(100),
    zlzsyxq varchar(100),
    zzjgdmzyxq varchar(100),
    PRIMARY KEY (dm)
);
CREATE TABLE jxsmpjl (
    cpbh varchar(100),
    jxscode varchar(100),
    lpxx varchar(100),
    mpjlh int,
    status varchar(100)
);
CREATE TABLE khcpxx (
    cpbh varchar(100),
    cpdm varchar(100),
    dfkw varchar(100),
    fbzl decimal(18,3),
    khdm varchar(100),
    dfqKcs decimal(18,3),
    待发数 varchar(100),
    包装量 decimal(18,3),
    每托盘箱数 decimal(18,3),
    紧急报警库存 decimal(18,3),
    最高库存 decimal(18,3),
    安全库存 decimal(18,3),
    补货点库存 decimal(18,3)
);
CREATE TABLE khxx (
    bz varchar(4000),
    creation_date datetime,
    dm varchar(100) NOT NULL,
    erp_id varchar(100),
    frdb varchar(100),
    GMP_GSP_expiry_date datetime,
    GMP_GSP_zs varchar(100),
    jianc varchar(100),
    jyfw varchar(100),
    khlx varchar(100),
    khyh varchar(100),
    lxdh varchar(100),
    lxr varchar(100),
    mc varchar(100),
    qswlgs varchar(100),
    sfSykh varchar(100),
    sfyx varchar(100),
    shdz varchar(100),
    shkhcz varchar(100),
    shkhdh varchar(100),
    shkhlxr varchar(100),
    shkhmc varchar(100),
    shkhyb varchar(100),
    shuihao varchar(100),
    spdz varchar(100),
    spkhdh varchar(100),
    spkhlxr varchar(100),
    spkhmc varchar(100),
    spkhyb varchar(100),
    ssbsc varchar(100),
    txdz varchar(100),
    wldz varchar(100),
    xkzh varchar(100),
    xkzyxq varchar(100),
    yb varchar(100),
    yhzh varchar(100),
    ywy varchar(100),
    yyzzh varchar(100),
    yyzzyxq varchar(100),
    zjm varchar(100),
    限定出库口 varchar(100),
    GMP_expiry_date datetime,
    drug_qc_expiry varchar(100),
    pro_expiry varchar(100),
    pro_login_no varchar(100),
    hsshj varchar(100),
    wsshj varchar(100),
    shlv varchar(100),
    sqdh varchar(100),
    yhzq varchar(100),
    PRIMARY KEY (dm)
);
CREATE TABLE kwjbxx (
    ceng int,
    ckmc varchar(100) NOT NULL,
    emptyPalletDist int,
    flagkzkw varchar(100),
    hdh int,
    kfwpcd decimal(18,3),
    kfwpgd decimal(18,3),
    kfwpzl decimal(18,3),
    kwbh varchar(100) NOT NULL,
    kzjrks varchar(100),
    lie int,
    nckw varchar(100),
    pai varchar(100),
    qysx varchar(100),
    sdsj datetime,
    sfsd varchar(100),
    sfwzzl varchar(100),
    sfyx varchar(100),
    sjcrkdz varchar(100),
    sjwzlx varchar(100),
    storeDist int,
    suolx varchar(100),
    tpbh varchar(100),
    wckw varchar(100),
    xnkw varchar(100),
    zdcksd varchar(100),
    zlzt varchar(100),
    zsl decimal(18,3),
    托盘个数 int,
    最近取托盘指令号 int,
    最近托盘取走时间 datetime,
    最近托盘放入时间 datetime,
    最近放托盘指令号 int,
    检测设备状态 varchar(100),
    锁定人 varchar(100),
    锁定备注 varchar(4000),
    wzlb varchar(100),
    zlbh int,
    wmspai int,
    PRIMARY KEY (ckmc,kwbh)
);
CREATE TABLE mar_fh_detl (
    chex varchar(100),
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    csljw varchar(100),
    dj_sn int,
    djbh varchar(100),
    fbzl decimal(18,3),
    fhqrsl decimal(18,3),
    gysjc varchar(100),
    jldw varchar(100),
    js decimal(18,3),
    jzl decimal(18,3),
    lpxx varchar(100),
    shqrsl decimal(18,3),
    sl decimal(18,3),
    xiangx varchar(100),
    ybzQhdz varchar(100)
);
CREATE TABLE mar_fh_mast (
    ddbh varchar(100),
    djbh varchar(100),
    fhqrr varchar(100),
    fhqrsj datetime,
    fhqrzt varchar(100),
    kprq datetime,
    memo varchar(4000),
    scsj datetime,
    shqrr varchar(100),
    shqrsj datetime,
    shqrzt varchar(100),
    shr varchar(100),
    shsj datetime,
    xwdw varchar(100),
    yhm varchar(100),
    zt varchar(100),
    jzsj datetime, khlx varchar(100), fhdlx varchar(100), dycs int DEFAULT 0, dysj datetime
);
CREATE TABLE mes_log (
    log_level varchar(100),
    log_message varchar(4000),
    log_time datetime,
    log_type varchar(100)
);
CREATE TABLE moveInst (
    bz varchar(4000),
    carno varchar(100),
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    create_time datetime,
    djbh varchar(100),
    finish_time datetime,
    lpxx varchar(100),
    maoz decimal(18,3),
    next_device_code varchar(100),
    piz decimal(18,3),
    sl decimal(18,3),
    start_device_code varchar(100),
    status varchar(100),
    tpbh varchar(100),
    tpweight decimal(18,3),
    weight decimal(18,3),
    zlbh int
);
CREATE TABLE pallets (
    CellsCount int,
    FlowID int,
    LotNo varchar(100),
    Model varchar(100),
    NextProcessID varchar(100),
    PassTime datetime,
    ProcessID varchar(100),
    RecipeNo varchar(100),
    StepNo int,
    tpzt varchar(100),
    zlbh int
);
CREATE TABLE PalletType (
    BarcodeRegex varchar(4000),
    Line varchar(100),
    PalletCode varchar(100),
    TypeID int NOT NULL,
    TypeName varchar(100),
    Wcsgd varchar(100),
    PRIMARY KEY (TypeID)
);
CREATE TABLE PalletTypeModels (
    Model varchar(100),
    PalletType varchar(100),
    StackCount int
);
CREATE TABLE phxx (
    cpbh varchar(100),
    erp_fxsj datetime,
    fhsd varchar(100),
    ghdw varchar(100),
    jlsj datetime,
    jzl decimal(18,3),
    kcsl decimal(18,3),
    lpxx varchar(100),
    rkdh varchar(100),
    scdw varchar(100),
    scrkTzdh varchar(100),
    scrq datetime,
    scsl decimal(18,3),
    yxqz datetime,
    zjyhrq datetime,
    zt varchar(100),
    jlh int
);
CREATE TABLE PrintProducer (
    IsAcitve varchar(100),
    PrintIP varchar(100),
    Producer varchar(100)
);
CREATE TABLE pur_tcfhtzd_detl (
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    dj_sn int,
    djbh varchar(100),
    hsdj decimal(18,3),
    jldw varchar(100),
    jzl decimal(18,3),
    scdw varchar(100)
);
CREATE TABLE pur_tcfhtzd_mast (
    company_no varchar(100),
    djbh varchar(100),
    dzhdh varchar(100),
    fhdlxdh varchar(100),
    fhdz varchar(100),
    fhr varchar(100),
    ghdw varchar(100),
    khyh varchar(100),
    kprq datetime,
    memo varchar(100),
    shsj datetime,
    shuihao varchar(100),
    tctzdh varchar(100),
    yhm varchar(100),
    yhzh varchar(100),
    ysfs varchar(100),
    zt varchar(100)
);
CREATE TABLE pur_tctzd_detl (
    cpbh varchar(100),
    djbh varchar(100),
    lpxx varchar(100),
    sl decimal(18,3)
);
CREATE TABLE qtzl (
    ckdm varchar(100),
    czr varchar(100),
    hkzt varchar(100),
    kwbh varchar(100),
    lx int,
    scsj datetime,
    sl decimal(18,3),
    tpbh varchar(100),
    tpcrk varchar(100),
    tplx int,
    wcsj datetime,
    ykcs int,
    zlbh int,
    zt varchar(100)
);
CREATE TABLE ryxx (
    bz varchar(4000),
    dzyj varchar(100),
    gzdw varchar(100),
    lxdh varchar(100),
    rygh varchar(100) NOT NULL,
    ryxm varchar(100),
    sfyx varchar(100),
    txdz varchar(100),
    PRIMARY KEY (rygh)
);
CREATE TABLE sc_cells (
    capacity decimal(18,3),
    capacity10 decimal(18,3),
    capacity4 decimal(18,3),
    capacity6 decimal(18,3),
    capacity8 decimal(18,3),
    cellNo varchar(100) NOT NULL,
    cfwz varchar(100),
    classType varchar(100),
    cldm varchar(100),
    cpbh varchar(100),
    DCIR_Judgement decimal(18,3),
    DCIR_Judgement_0 decimal(18,3),
    dczt varchar(100),
    frcs int,
    isBinding varchar(100),
    jccs int,
    jrsj datetime,
    jrwz varchar(100),
    lksj datetime,
    NG varchar(100),
    NG_Code varchar(100),
    OCV3_V0 decimal(18,3),
    OCV3_V1 decimal(18,3),
    OCV3_Write_Time datetime,
    OCV4_V1 decimal(18,3),
    OCV4_V2 decimal(18,3),
    OCV4_Write_Time datetime,
    runStatus varchar(100),
    scsj datetime,
    SD_Time datetime,
    sealed varchar(100),
    sywz varchar(100),
    tpbh varchar(100),
    zjcfwz varchar(100),
    zjdczt varchar(100),
    zjjrwz varchar(100),
    zjsmsj datetime,
    zjsmwz varchar(100),
    zjtpbh varchar(100),
    PRIMARY KEY (cellNo)
);
CREATE TABLE sc_cells_jcjg (
    cellNo varchar(100),
    jlh int
);
CREATE TABLE sc_cells_temp (
    cell_no varchar(100),
    cell_position varchar(100),
    pallet_no varchar(100)
);
CREATE TABLE sc_djpdcs (
    C1_Capacity4Max decimal(18,3),
    C1_Capacity4Min decimal(18,3),
    C2_Capacity4Max decimal(18,3),
    C2_Capacity4Min decimal(18,3),
    C3_Capacity4Max decimal(18,3),
    C3_Capacity4Min decimal(18,3),
    C4_Capacity4Max decimal(18,3),
    C4_Capacity4Min decimal(18,3),
    C5_Capacity4Max decimal(18,3),
    C5_Capacity4Min decimal(18,3),
    Capacity8Max decimal(18,3),
    Capacity8Min decimal(18,3),
    cpbh varchar(100),
    DCIR_V_MAX decimal(18,3),
    DCIR_V_MIN decimal(18,3),
    gycs1 varchar(100),
    gycs3 varchar(100),
    jlh int,
    OCV3最大值 decimal(18,3),
    OCV3最小值 decimal(18,3),
    SD_Factor decimal(18,3),
    定容量最大值 decimal(18,3),
    定容量最小值 decimal(18,3),
    容量计算乘数 decimal(18,3),
    容量计算减数 decimal(18,3),
    等级1OCV3减OCV4差最大值 decimal(18,3),
    等级1OCV3减OCV4差最小值 decimal(18,3),
    等级1计算容量最大值 decimal(18,3),
    等级1计算容量最小值 decimal(18,3),
    等级2OCV3减OCV4差最大值 decimal(18,3),
    等级2OCV3减OCV4差最小值 decimal(18,3),
    等级2计算容量最大值 decimal(18,3),
    等级2计算容量最小值 decimal(18,3),
    等级3OCV3减OCV4差最大值 decimal(18,3),
    等级3OCV3减OCV4差最小值 decimal(18,3),
    等级3计算容量最大值 decimal(18,3),
    等级3计算容量最小值 decimal(18,3),
    等级4OCV3减OCV4差最大值 decimal(18,3),
    等级4OCV3减OCV4差最小值 decimal(18,3),
    等级4计算容量最大值 decimal(18,3),
    等级4计算容量最小值 decimal(18,3),
    等级5OCV3减OCV4差最大值 decimal(18,3),
    等级5OCV3减OCV4差最小值 decimal(18,3),
    等级5计算容量最大值 decimal(18,3),
    等级5计算容量最小值 decimal(18,3)
);
CREATE TABLE sc_FlowInfo (
    FlowID int,
    ProcessID varchar(100),
    StepNo int
);
CREATE TABLE sc_FlowModels (
    FlowID int,
    LotNo varchar(100),
    Model varchar(100),
    Pallet_No varchar(100),
    dm varchar(100)
);
CREATE TABLE sc_gcgzb (
    cpbh varchar(100),
    ddsj datetime,
    jobNo varchar(100),
    ly varchar(100),
    qx varchar(100),
    rksj datetime,
    rwbh varchar(100),
    scsj datetime,
    sl decimal(18,3),
    tpbh varchar(100),
    txm varchar(100),
    ytgsb varchar(100),
    zlbh int,
    zlzt varchar(100),
    zt varchar(100)
);
CREATE TABLE sc_gwxx (
    gwcs1 varchar(100),
    gwcs2 varchar(100),
    gwcs3 varchar(100),
    gwcs4 varchar(100),
    gwcs7 varchar(100),
    gwcs8 varchar(100),
    gwcs9 varchar(100),
    gwid int,
    gwmc varchar(100),
    gwzt varchar(100),
    sx int
);
CREATE TABLE sc_gycs (
    gycs1 varchar(100),
    gycs2 varchar(100),
    gycs3 varchar(100),
    gycs4 varchar(100),
    gycs5 varchar(100),
    gycs6 varchar(100),
    gycs7 varchar(100),
    id int
);
CREATE TABLE sc_kgysd (
    gxbh varchar(100),
    gycs1 varchar(100),
    gycs2 varchar(100),
    gycs3 varchar(100),
    id int,
    rkkwLx varchar(100)
);
CREATE TABLE sc_NG_Judgements (
    NG varchar(100),
    NG_Code varchar(100),
    ProcessID varchar(100)
);
CREATE TABLE sc_ProcessDestination (
    RowId int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Destination varchar(100),
    EquipNo varchar(100),
    FlagEnabled varchar(100),
    hdh int,
    LineEnd varchar(100),
    LineStart varchar(100),
    NG varchar(100),
    PalletType varchar(100),
    ProcessID varchar(100),
    Remark varchar(4000)
);
CREATE TABLE sc_rwb (
    bzr varchar(100),
    classType varchar(100),
    cpth varchar(100),
    jhscsl int,
    kssj datetime,
    rwbh varchar(100),
    sccp varchar(100),
    sjscsl int,
    xqwz varchar(100),
    ydds varchar(100),
    zt varchar(100)
);
CREATE TABLE sczl (
    ckdm varchar(100),
    czr varchar(100),
    kwbh varchar(100),
    lx int,
    sl decimal(18,3),
    tpbh varchar(100),
    tplx int,
    ykcs int,
    zlbh int,
    zt varchar(100)
);
CREATE TABLE specialPropertyFields (
    dataType varchar(100),
    fieldCaption varchar(100),
    fieldName varchar(100),
    orderIndex int,
    validValue varchar(4000),
    wzlb varchar(100)
);
CREATE TABLE StackLines_code (
    code varchar(100),
    scsj datetime
);
CREATE TABLE StackRules (
    RuleID int,
    RuleName varchar(100)
);
CREATE TABLE tpdy (
    dysl int,
    id int,
    tpbh varchar(100)
);
CREATE TABLE tpdyjl (
    dyrq datetime,
    tpbh varchar(100)
);
CREATE TABLE weightscope (
    maxScope decimal(18,3),
    maxWeight decimal(18,3),
    minScope decimal(18,3),
    minWeight decimal(18,3),
    typeNo varchar(100)
);
CREATE TABLE WXZD_SBZTXX (
    DisassemblyPoint varchar(100),
    EquipType varchar(100),
    hdh int,
    PalletSupplyPoint varchar(100),
    sbcs1 varchar(100),
    sbcs2 varchar(100),
    sbcs3 varchar(100),
    sbcs5 varchar(100),
    sbid varchar(100) NOT NULL,
    sbmc varchar(100),
    SBZT varchar(100),
    StackPoint varchar(100),
    PRIMARY KEY (sbid)
);
CREATE TABLE wzlb (
    bSystemFixed varchar(100),
    chkufs varchar(100),
    code varchar(100),
    dm varchar(100) NOT NULL,
    groupnum int,
    gsdl varchar(100),
    mc varchar(100),
    orderIndex int,
    出库优先级 int,
    拉动频率 int,
    限定出库口 varchar(100),
    PRIMARY KEY (dm)
);
CREATE TABLE zlztzhd (
    bz varchar(4000),
    cpbh varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    cpmc varchar(100),
    gydw varchar(100),
    jldw varchar(100),
    lpxx varchar(100),
    orderno varchar(100),
    rq datetime,
    shr varchar(100),
    shsj datetime,
    shzt varchar(100),
    xzlzt varchar(100),
    yhm varchar(100),
    yzlzt varchar(100),
    zhdh varchar(100),
    zhsl decimal(18,3)
);
CREATE TABLE 物料供应商关系 (
    dfqKcs decimal(18,3),
    ybzKcs decimal(18,3),
    供应商ID varchar(100),
    包装量 decimal(18,3),
    断点库存 decimal(18,3),
    是否断点 varchar(100),
    每托盘箱数 decimal(18,3),
    物料ID varchar(100),
    dfkw varchar(100),
    断点日期 datetime,
    紧急报警库存 decimal(18,3),
    最高库存 decimal(18,3),
    安全库存 decimal(18,3),
    补货点库存 decimal(18,3),
    剩余未翻包装数量 decimal(18,3),
    ybzCfkw varchar(100)
);

-- ---------- views ----------
CREATE VIEW cpxx_v AS
SELECT c.*, w.mc wzlbmc FROM cpxx c LEFT JOIN wzlb w ON c.wzlb=w.dm;

CREATE VIEW ckdmx_v AS
SELECT m.ckdh, m.mxbh, m.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.jldw, c.wzlb, ISNULL(m.jzl, c.jzl) jzl,
       ISNULL(m.txm, c.txm) txm, ISNULL(m.tpxl, c.tpxl) tpxl, m.lpxx, m.zlzt, m.shsl, m.yapsl,
       ISNULL(m.shsl,0)-ISNULL(m.yapsl,0) wapsl, m.yqfhsl, m.dj, m.jhj, m.js, m.ghs, m.scdw, m.zlqk,
       m.orderno, m.buildno, m.jcddbh, m.ERP_ROW_ID,
       (SELECT SUM(k.sl) FROM cpkcxx k WHERE k.cpbh=m.cpbh) dqkc
FROM ckdmx m LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

CREATE VIEW cpRkdMx_v AS
SELECT m.ysdh, m.mxbh, m.cpbh, ISNULL(m.cpmc, c.cpmc) cpmc, ISNULL(m.cpgg1, c.cpgg1) cpgg1, c.cpgg2,
       ISNULL(m.cpgg3, c.cpgg3) cpgg3, c.jldw, c.wzlb, m.lpxx, m.zlzt, m.rksl,
       ISNULL((SELECT SUM(r.sl) FROM cprkzl r WHERE r.mxbh=m.mxbh),0) yapsl,
       ISNULL(m.rksl,0)-ISNULL((SELECT SUM(r.sl) FROM cprkzl r WHERE r.mxbh=m.mxbh),0) wapsl, m.dj, m.jhj, m.orderno, m.buildno, m.floorno, m.bz,
       ISNULL(m.txm, c.txm) txm,
       (SELECT SUM(k.sl) FROM cpkcxx k WHERE k.cpbh=m.cpbh) dqkc
FROM cprkdmx m LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

-- the outbound choosers' stock: sl is what pending outbound instructions leave free; cells held (sfsd -1) are left out
CREATE VIEW CPKCXX_V AS
SELECT k.jlh, k.kwbh, k.tpbh, k.cpbh, ISNULL(k.cpmc, c.cpmc) cpmc, k.lpxx, k.sl-ISNULL((SELECT SUM(z.sl) FROM ckzl z WHERE z.kwbh=k.kwbh
       AND z.cpbh=k.cpbh AND ISNULL(z.lpxx,'')=ISNULL(k.lpxx,'') AND ISNULL(z.tpbh,'')=ISNULL(k.tpbh,'') AND ISNULL(z.zt,'0')<>'2'),0) sl, k.zlzt, k.rksj, k.txm,
       k.gydw, k.bz, k.color, k.orderno, k.buildno, k.packetindex, k.packetnum, k.ckmc,
       b.housetype, b.floorno, b.shippingdate, w.cfwzxx, kw.pai, kw.lie, kw.ceng, kw.storeDist, kw.xnkw
FROM cpkcxx k LEFT JOIN cpxx c ON k.cpbh=c.cpbh
     LEFT JOIN kwjbxx kw ON kw.ckmc=k.ckmc AND kw.kwbh=k.kwbh
     LEFT JOIN barcodeInfo b ON k.txm=b.barcode
     LEFT JOIN (SELECT kwbh, MAX(cfwzxx) cfwzxx FROM cprkzl GROUP BY kwbh) w ON w.kwbh=k.kwbh
WHERE ISNULL(kw.sfsd,'0')<>'-1';

CREATE VIEW cp_kyKcmx_v AS
SELECT k.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.jldw, c.wzlb, k.ckmc ckck, k.kwbh, k.tpbh, k.lpxx, k.zlzt,
       k.txm, k.orderno, k.buildno, b.floorno, k.rksj, k.gydw scdw, CAST(c.jzl AS INT) jzl, c.jhj, c.jhj dj,
       k.kyl, CAST(k.kyl AS INT) shsl, CAST(k.kyl/NULLIF(c.jzl,0) AS INT) js
FROM (SELECT s.*, s.sl-ISNULL((SELECT SUM(z.sl) FROM ckzl z WHERE z.kwbh=s.kwbh AND z.cpbh=s.cpbh
       AND ISNULL(z.lpxx,'')=ISNULL(s.lpxx,'') AND ISNULL(z.tpbh,'')=ISNULL(s.tpbh,'') AND ISNULL(z.zt,'0')<>'2'),0) kyl
      FROM cpkcxx s) k
     JOIN cpxx c ON k.cpbh=c.cpbh LEFT JOIN barcodeInfo b ON k.txm=b.barcode
     LEFT JOIN kwjbxx w ON w.ckmc=k.ckmc AND w.kwbh=k.kwbh
WHERE ISNULL(w.sfsd,'0')<>'-1';

CREATE VIEW cp_kyKcmx_v2 AS
SELECT * FROM cp_kyKcmx_v;

-- in/out movements of the documents: one row per instruction, or per line without one; lx = CRKDLX,
-- zt = document status (CRKDZT), sfrk 1 in / 0 out, lyqx = supplier or customer
CREATE VIEW cpcrmxz_v AS
SELECT d.ysdh dh, d.lx, '1' sfrk, d.zt, d.yhm, ISNULL(z.ckmc, d.ckbh) ckmc, CAST(d.ysrq AS DATE) rq, d.shsj,
       z.tpbh, m.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.jldw, c.wzlb, m.lpxx, ISNULL(z.zlzt, m.zlzt) zlzt,
       ISNULL(z.txm, m.txm) txm, z.maoz, ISNULL(z.sl, m.rksl) srsl, 0 fcsl, d.ghs lyqx
FROM cprkd d JOIN cprkdmx m ON m.ysdh=d.ysdh LEFT JOIN cprkzl z ON z.pzbh=d.ysdh AND z.mxbh=m.mxbh
     LEFT JOIN cpxx c ON m.cpbh=c.cpbh
UNION ALL
SELECT d.ckdh, d.cklx, '0', d.zt, d.yhm, ISNULL(z.ckmc, d.ckbh), CAST(d.shrq AS DATE), d.shsj,
       z.tpbh, m.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.jldw, c.wzlb, ISNULL(z.lpxx, m.lpxx), ISNULL(z.zlzt, m.zlzt),
       ISNULL(z.txm, m.txm), NULL, 0, ISNULL(z.sl, m.shsl), d.shdw
FROM ckd d JOIN ckdmx m ON m.ckdh=d.ckdh LEFT JOIN ckzl z ON z.pzbh=d.ckdh AND z.mxbh=m.mxbh
     LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

-- 托盘管理 出库: ykcs (可出量) and the prefilled sl (实出量) are what pending outbound instructions leave free
CREATE VIEW v_cpkcxx_2_ckzl AS
SELECT k.jlh, k.kwbh, k.tpbh, k.cpbh, c.cpmc, c.cpgg1, c.jldw, c.jzl, k.lpxx, k.zlzt, k.kyl sl, k.gydw,
       x.mc ckmc, k.kyl ykcs, k.ckmc ckdm, c.wzlb
FROM (SELECT s.*, s.sl-ISNULL((SELECT SUM(z.sl) FROM ckzl z WHERE z.kwbh=s.kwbh AND z.cpbh=s.cpbh
       AND ISNULL(z.lpxx,'')=ISNULL(s.lpxx,'') AND ISNULL(z.tpbh,'')=ISNULL(s.tpbh,'') AND ISNULL(z.zt,'0')<>'2'),0) kyl
      FROM cpkcxx s) k LEFT JOIN cpxx c ON k.cpbh=c.cpbh LEFT JOIN ckxx x ON k.ckmc=x.dm;

CREATE VIEW v_cpkcxx_2_zkzl AS
SELECT k.jlh, k.cpbh, k.lpxx, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.jldw, k.sl ykcs, k.sl, c.jzl,
       NULL cfwzxx, k.zlzt, k.txm, k.gydw, k.rksj, NULL pmh, c.wzlb, k.jhj, k.scrq,
       w.zsl, k.tpbh, k.kwbh, k.ckmc, w.xnkw
FROM cpkcxx k LEFT JOIN cpxx c ON k.cpbh=c.cpbh JOIN kwjbxx w ON w.ckmc=k.ckmc AND w.kwbh=k.kwbh;

CREATE VIEW v_crkkcqk AS
SELECT c.cpbh, c.cpmc, c.wzlb,
       (SELECT SUM(k.sl) FROM cpkcxx k WHERE k.cpbh=c.cpbh) qcsl,
       (SELECT SUM(z.sl) FROM cprkzl z WHERE z.cpbh=c.cpbh AND CAST(z.wcsj AS DATE)=CAST(GETDATE() AS DATE)) drrksl,
       (SELECT SUM(z.sl) FROM ckzl z WHERE z.cpbh=c.cpbh AND CAST(z.wcsj AS DATE)=CAST(GETDATE() AS DATE)) drcksl,
       (SELECT SUM(z.sl) FROM cprkzl z WHERE z.cpbh=c.cpbh AND z.wcsj IS NOT NULL) ljrksl,
       (SELECT SUM(z.sl) FROM ckzl z WHERE z.cpbh=c.cpbh AND z.wcsj IS NOT NULL) ljcksl
FROM cpxx c;

CREATE VIEW v_crkkcqk1 AS
SELECT cpbh, cpmc, qcsl, drrksl, drcksl, ljrksl, ljcksl FROM v_crkkcqk;

-- pallets in stock per cell
CREATE VIEW v_kctp AS
SELECT w.ckmc ckdm, w.kwbh, w.tpbh, CAST(NULL AS int) tplx, w.托盘个数 sl, w.托盘个数 zsl, w.lie, w.ceng, w.hdh
FROM kwjbxx w
WHERE w.tpbh IS NOT NULL AND w.托盘个数>0 AND ISNULL(w.sfsd,'0')='0' AND NOT EXISTS(SELECT 1 FROM cpkcxx k WHERE k.kwbh=w.kwbh);

CREATE VIEW v_ModelFlowInfo AS
SELECT m.LotNo, m.Model, m.Pallet_No, f.ProcessID
FROM sc_FlowModels m JOIN sc_FlowInfo f ON m.FlowID=f.FlowID;

CREATE VIEW v_未完成指令 AS
SELECT zlbh, kwbh, tpbh FROM cprkzl WHERE zt IN ('0','1')
UNION ALL SELECT zlbh, kwbh, tpbh FROM ckzl WHERE zt IN ('0','1')
UNION ALL SELECT zlbh, kwbh, tpbh FROM qtzl WHERE zt IN ('0','1')
UNION ALL SELECT zlbh, zckw, zctp FROM cpzkzl WHERE zt IN ('0','1');

CREATE VIEW V_NOFINISHTP AS
SELECT zlbh, kwbh, tpbh FROM v_未完成指令;

CREATE VIEW v_qpcpxx AS
SELECT c.cpbh, c.cpmc, c.cpgg1, c.wzlb, c.txm, c.jzl, c.aqkc, c.flagSfmj flagsfmj, c.bz, c.code erp_id
FROM cpxx c
WHERE NOT EXISTS (SELECT 1 FROM cpkcxx k WHERE k.cpbh=c.cpbh);

CREATE VIEW v_report_blpckcx AS
SELECT d.ckdh, d.shrq, d.shdw, d.yhm, m.cpbh, c.cpmc, c.jldw, c.jzl, c.wzlb, m.lpxx, m.scdw, m.shsl sl
FROM ckd d JOIN ckdmx m ON d.ckdh=m.ckdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh
WHERE m.zlzt='0';

CREATE VIEW v_report_blprkcx AS
SELECT d.ysdh, d.ysrq, d.ghs, d.yhm, m.cpbh, c.cpmc, c.jldw, c.jzl, c.wzlb, m.lpxx, c.cd scdw, m.rksl sl
FROM cprkd d JOIN cprkdmx m ON d.ysdh=m.ysdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh
WHERE m.zlzt='0';

CREATE VIEW v_report_cksydxx AS
SELECT d.ysdh, d.ysrq, d.ghs, d.bz, m.cpbh, c.cpmc, c.jldw, c.jzl, c.wzlb, m.lpxx, m.zlzt, c.cd scdw,
       m.rksl sl, z.kwbh, w.xnkw
FROM cprkd d JOIN cprkdmx m ON d.ysdh=m.ysdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh
     LEFT JOIN cprkzl z ON z.pzbh=d.ysdh AND z.mxbh=m.mxbh LEFT JOIN kwjbxx w ON w.kwbh=z.kwbh
WHERE d.djlx IN ('07','17')
UNION ALL
SELECT d.ckdh, d.shrq, d.shdw, d.bz, m.cpbh, c.cpmc, c.jldw, c.jzl, c.wzlb, m.lpxx, m.zlzt, c.cd,
       -m.shsl, z.kwbh, w.xnkw
FROM ckd d JOIN ckdmx m ON d.ckdh=m.ckdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh
     LEFT JOIN ckzl z ON z.pzbh=d.ckdh AND z.mxbh=m.mxbh LEFT JOIN kwjbxx w ON w.kwbh=z.kwbh
WHERE d.cklx IN ('07','17');

CREATE VIEW v_report_cqcc AS
SELECT k.ckmc, k.kwbh, k.cpbh, c.cpmc, c.jldw, c.wzlb, k.lpxx, k.gydw, k.sl, c.jxqTqYjts yjts,
       DATEDIFF(DAY, k.rksj, GETDATE()) ccts
FROM cpkcxx k JOIN cpxx c ON k.cpbh=c.cpbh;

-- instructions with their documents: zlzt = instruction status, djzt = document status, lx = CRKZLLX
CREATE VIEW v_report_crkzyzl AS
SELECT z.zlbh, '1' lx, z.pzbh dh, z.tpbh, z.kwbh, z.ckmc, z.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.wzlb, z.lpxx,
       z.zt zlzt, d.zt djzt, d.yhm, z.sl srsl, 0 fcsl, CAST(z.scsj AS DATE) rq, z.wcsj, z.kcbz, z.wcsj kc_rksj
FROM cprkzl z LEFT JOIN cprkd d ON z.pzbh=d.ysdh LEFT JOIN cpxx c ON z.cpbh=c.cpbh
UNION ALL
SELECT z.zlbh, '2', z.pzbh, z.tpbh, z.kwbh, z.ckmc, z.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.wzlb, z.lpxx,
       z.zt, d.zt, d.yhm, 0, z.sl, CAST(z.scsj AS DATE), z.wcsj, z.kcbz, NULL
FROM ckzl z LEFT JOIN ckd d ON z.pzbh=d.ckdh LEFT JOIN cpxx c ON z.cpbh=c.cpbh;

CREATE VIEW v_report_fhckcx AS
SELECT d.ckdh, d.shrq, d.shdw, m.cpbh, c.cpmc, c.wzlb, m.lpxx, m.scdw, m.yapsl, m.js
FROM ckd d JOIN ckdmx m ON d.ckdh=m.ckdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

-- delivered kanban lines: yssj = minutes from the kanban's print (issue) to its delivery confirmation
CREATE VIEW v_report_fhysl AS
SELECT CAST(d.kprq AS DATE) kprq, d.khlx, ISNULL(d.dysj, d.kprq) dysj, d.fhqrsj,
       DATEDIFF(MINUTE, ISNULL(d.dysj, d.kprq), d.fhqrsj) yssj, m.cpbh, m.cpmc, m.lpxx, g.jianc jc
FROM mar_fh_mast d JOIN mar_fh_detl m ON d.djbh=m.djbh LEFT JOIN gysxx g ON m.lpxx=g.dm
WHERE d.fhqrzt='1';

CREATE VIEW v_report_ghjh_shyz AS
SELECT d.ysrq rq, d.ghs ghdw, d.ghs company_no, m.cpbh, c.cpmc, SUM(m.rksl) jhzsl, SUM(m.yapsl) shyzsl,
       SUM(m.rksl)-SUM(ISNULL(m.yapsl,0)) cysl
FROM cprkd d JOIN cpRkdMx_v m ON d.ysdh=m.ysdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh
GROUP BY d.ysrq, d.ghs, m.cpbh, c.cpmc;

CREATE VIEW v_report_ghjh_shyz_zdl AS
SELECT FORMATDATETIME(rq,'yyyyMM') rq, ghdw, company_no,
       CAST(CAST(SUM(CASE WHEN cysl<=0 THEN 1 ELSE 0 END) AS DECIMAL(18,4))/COUNT(*) AS DECIMAL(18,4)) zdl
FROM v_report_ghjh_shyz GROUP BY FORMATDATETIME(rq,'yyyyMM'), ghdw, company_no;

CREATE VIEW v_report_kctj AS
SELECT k.ckmc, k.cpbh, c.cpmc, c.cpgg1, c.wzlb, c.jxh, k.lpxx, k.zlzt, k.gydw,
       SUM(k.sl) kczs, COUNT(DISTINCT k.tpbh) js
FROM cpkcxx k LEFT JOIN cpxx c ON k.cpbh=c.cpbh
GROUP BY k.ckmc, k.cpbh, c.cpmc, c.cpgg1, c.wzlb, c.jxh, k.lpxx, k.zlzt, k.gydw;

CREATE VIEW v_report_kwkc AS
SELECT k.ckmc, k.kwbh, k.tpbh, k.cpbh, c.cpmc, c.cpgg1, c.cpgg2, c.cpgg3, c.wzlb, c.jxh, k.lpxx, k.sl, k.zlzt, k.rksj, k.txm, k.bz, k.gydw,
       k.orderno, k.buildno, b.floorno, b.housetype, b.shippingdate, k.packetindex, k.packetnum, c.jzl maoz,
       w.xnkw, 1 js
FROM cpkcxx k LEFT JOIN cpxx c ON k.cpbh=c.cpbh LEFT JOIN kwjbxx w ON w.ckmc=k.ckmc AND w.kwbh=k.kwbh
     LEFT JOIN barcodeInfo b ON k.txm=b.barcode;

CREATE VIEW v_report_palletUsage AS
SELECT zlbh, '1' lx, pzbh, tpbh, kwbh, zlzt, zt, czr, ckmc ckdm, scsj, wcsj, CAST(scsj AS DATE) rq FROM cprkzl
UNION ALL SELECT zlbh, '2', pzbh, tpbh, kwbh, zlzt, zt, czr, ckmc, scsj, wcsj, CAST(scsj AS DATE) FROM ckzl
UNION ALL SELECT zlbh, lx, NULL, tpbh, kwbh, NULL, zt, czr, ckdm, scsj, wcsj, CAST(scsj AS DATE) FROM qtzl
UNION ALL SELECT zlbh, '3', NULL, zrtp, zrkw, NULL, zt, czr, zrck, scsj, wcsj, CAST(scsj AS DATE) FROM cpzkzl;

CREATE VIEW v_report_rkysl AS
SELECT z.cpbh, c.cpmc, z.lpxx, d.ghs mc, z.wcsj shsj, DATEDIFF(MINUTE, ISNULL(d.scsj, d.ysrq), z.wcsj) yssj
FROM cprkd d JOIN cprkzl z ON z.pzbh=d.ysdh LEFT JOIN cpxx c ON z.cpbh=c.cpbh
WHERE z.zt='2';

CREATE VIEW v_report_shjl AS
SELECT d.ysrq rq, d.ghs company_no, d.ghs ghdw, m.cpbh, c.cpmc, c.wzlb, m.rksl sl, 1 js
FROM cprkd d JOIN cprkdmx m ON d.ysdh=m.ysdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

CREATE VIEW v_report_shrkcy AS
SELECT d.ysdh, d.ysrq kprq, g.jianc, m.cpbh, m.cpmc, m.lpxx, m.rksl dhzl, m.yapsl shzl,
       ISNULL(m.rksl,0)-ISNULL(m.yapsl,0) sjcy
FROM cprkd d JOIN cpRkdMx_v m ON d.ysdh=m.ysdh LEFT JOIN gysxx g ON d.ghs=g.dm;

CREATE VIEW v_report_xjhz AS
SELECT g.zlbh, CAST(g.scsj AS DATE) ckrq, g.scsj, g.cpbh, g.zlzt, g.tpbh FROM sc_gcgzb g;

CREATE VIEW v_report_xsckhz AS
SELECT d.shdw, d.shrq, m.cpbh, c.cpmc, c.cpgg1, c.cpgg3, c.cpgg2 fgg, c.wzlb, m.lpxx, m.shsl, m.js shjs
FROM ckd d JOIN ckdmx m ON d.ckdh=m.ckdh LEFT JOIN cpxx c ON m.cpbh=c.cpbh
WHERE d.cklx='2001';

CREATE VIEW v_report_ybzCukxx AS
SELECT z.pzbh ckdh, d.cklx, z.cpbh, c.cpmc, c.cpgg1, c.jldw, z.lpxx, z.tpbh, z.kwbh ckkw, z.tpcrk,
       z.bzl, z.sl xqsl, z.ckqrsl yqusl, z.ckqrsl, z.ckqrsj, z.scsj, z.czr, z.js, g.jianc gysjc
FROM ckzl z LEFT JOIN ckd d ON z.pzbh=d.ckdh LEFT JOIN cpxx c ON z.cpbh=c.cpbh LEFT JOIN gysxx g ON z.lpxx=g.dm;

CREATE VIEW v_report_ybzqhysl AS
SELECT z.cpbh, c.cpmc, z.lpxx, g.jianc mc, z.scsj, z.ckqrsj, DATEDIFF(MINUTE, z.scsj, z.ckqrsj) yssj
FROM ckzl z LEFT JOIN gysxx g ON z.lpxx=g.dm LEFT JOIN cpxx c ON z.cpbh=c.cpbh;

CREATE VIEW v_report_分选过程统计表 AS
SELECT czsj, YEAR(czsj) 年, MONTH(czsj) 月, DAY(czsj) 日, czms, djbh tpbh, zy cpbh, czsjb sbid
FROM sys_log WHERE czms IN ('分选盘入库', '拘束盘注册');

CREATE VIEW v_report_库位库存 AS
SELECT x.mc ckmc, k.kwbh, k.tpbh, k.cpbh, c.cpmc, c.jldw, c.wzlb, k.lpxx, k.sl, k.zlzt, k.rksj, k.scrq, k.bz
FROM cpkcxx k LEFT JOIN cpxx c ON k.cpbh=c.cpbh LEFT JOIN ckxx x ON k.ckmc=x.dm;

CREATE VIEW v_report_拉动明细 AS
SELECT d.djbh, d.ddbh, d.fhdlx, d.kprq, d.kprq xqsj, d.jzsj, d.scsj, d.zt, d.khlx, d.fhqrzt, d.fhqrsj,
       CAST(d.fhqrsj AS DATE) fhqrrq, d.shqrzt, d.shqrsj, CAST(d.shqrsj AS DATE) shqrrq,
       m.cpbh, m.cpmc, m.cpgg2, m.cpgg3, m.jldw, c.wzlb, m.lpxx, m.gysjc, m.sl, m.sl xqsl, m.fhqrsl, m.shqrsl
FROM mar_fh_mast d JOIN mar_fh_detl m ON d.djbh=m.djbh LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

-- all instructions of the instruction tables, one row each
CREATE VIEW v_zyzl AS
SELECT zlbh zlh, tpbh tph, kwbh kw, ckmc ck, sl rksl, kwbh rkwz, tpcrk, zlzt, zt, 'cprkzl' storeTable,
       'zt' statusField, ERP_ROW_ID, NULL shcbj FROM cprkzl
UNION ALL
SELECT zlbh, tpbh, kwbh, ckmc, sl, kwbh, tpcrk, zlzt, zt, 'ckzl', 'zt', NULL, NULL FROM ckzl
UNION ALL
SELECT zlbh, tpbh, kwbh, ckdm, sl, kwbh, tpcrk, NULL, zt, 'qtzl', 'zt', NULL, NULL FROM qtzl;

CREATE VIEW v_库位分区信息 AS
SELECT qysx 分区代码, COUNT(*) 总库位数,
       SUM(CASE WHEN tpbh IS NULL AND ISNULL(zsl,0)=0 THEN 1 ELSE 0 END) 空位数,
       SUM(CASE WHEN tpbh IS NOT NULL AND ISNULL(zsl,0)=0 THEN 1 ELSE 0 END) 存放空盘库位数,
       SUM(CASE WHEN ISNULL(zsl,0)>0 THEN 1 ELSE 0 END) 存放物资库位数,
       SUM(CASE WHEN ISNULL(zsl,0)>0 AND EXISTS(SELECT 1 FROM cpkcxx k JOIN cpxx c ON k.cpbh=c.cpbh
           WHERE k.kwbh=w.kwbh AND c.cfkwFqsx=w.qysx) THEN 1 ELSE 0 END) 存放匹配物资库位数,
       SUM(CASE WHEN ISNULL(zsl,0)>0 AND NOT EXISTS(SELECT 1 FROM cpkcxx k JOIN cpxx c ON k.cpbh=c.cpbh
           WHERE k.kwbh=w.kwbh AND c.cfkwFqsx=w.qysx) THEN 1 ELSE 0 END) 存放未匹配物资库位数
FROM kwjbxx w WHERE qysx IS NOT NULL GROUP BY qysx;

CREATE VIEW v_库位托盘回库信息 AS
SELECT zlbh zlh, tpbh tph, kwbh kw, ckmc ck, sl rksl, kwbh rkwz, zlzt, zt, 'ckzl' storeTable, 'hkzt' statusField,
       NULL ERP_ROW_ID, NULL shcbj, kcbz, NULL cfwzxx, NULL cldm, NULL pch, txm
FROM ckzl WHERE hkzt='0';

CREATE VIEW v_待执行出库作业指令 AS
SELECT z.zlbh, MAX(z.tpbh) tpbh, MAX(z.kwbh) ckkw, MAX(w.wckw) wckw, MAX(w.hdh) 堆垛机, MAX(ISNULL(z.tpcrk,d.限定出库口)) 出库口,
       100 优先级, MAX(CASE WHEN w.wckw IS NULL THEN 0 ELSE 1 END) 双伸库位
FROM ckzl z LEFT JOIN kwjbxx w ON z.kwbh=w.kwbh LEFT JOIN ckd d ON d.ckdh=z.pzbh WHERE z.zt='0' GROUP BY z.zlbh;

CREATE VIEW v_待执行转库作业指令 AS
SELECT z.zlbh, z.zctp tpbh, z.zckw, z.zrkw, w.hdh 堆垛机, NULL 出入库口, 100 优先级
FROM cpzkzl z LEFT JOIN kwjbxx w ON z.zckw=w.kwbh WHERE z.zt='0';

CREATE VIEW v_拉动出库指令信息 AS
SELECT z.zlbh, z.pzbh ckdh, d.zt ckdzt, d.zlx, z.kwbh ckkw, x.mc ckmc, z.tpbh, z.tpcrk, z.cpbh, c.cpmc, c.wzlb,
       z.lpxx, z.sl cksl, z.js ckjs, z.bzl, z.ckqrzt, z.ckqrsj, z.scsj, z.wcsj, z.zt, z.czr, z.ykcs, z.jlh,
       g.jianc gysjc, w.zsl, w.托盘个数 zjs, w.xnkw
FROM ckzl z LEFT JOIN ckd d ON z.pzbh=d.ckdh LEFT JOIN cpxx c ON z.cpbh=c.cpbh
     LEFT JOIN kwjbxx w ON z.kwbh=w.kwbh LEFT JOIN ckxx x ON z.ckmc=x.dm LEFT JOIN gysxx g ON z.lpxx=g.dm;

CREATE VIEW v_ckd_2_ckzl AS
SELECT z.*, d.ckdh FROM ckzl z JOIN ckd d ON z.pzbh=d.ckdh;

-- lines of inbound orders still to be put on pallets (RkzlScPane): sl to receive, yapsl arranged
CREATE VIEW v_rkd_2_rkzl AS
SELECT d.ysdh, d.ysdh rkpz, d.zt, d.sflz, d.lx, d.ckbh cfck, m.mxbh, m.cpbh, ISNULL(m.cpmc, c.cpmc) cpmc,
       ISNULL(m.cpgg1, c.cpgg1) cpgg1, c.cpgg2, ISNULL(m.cpgg3, c.cpgg3) cpgg3, c.jldw, m.zlzt, m.lpxx, m.rksl sl,
       v.yapsl, v.wapsl, ISNULL(m.jzl, c.jzl) jzl, m.orderno, m.buildno, m.floorno, m.txm
FROM cprkd d JOIN cprkdmx m ON m.ysdh=d.ysdh JOIN cpRkdMx_v v ON v.mxbh=m.mxbh LEFT JOIN cpxx c ON m.cpbh=c.cpbh;

-- ---------- procedures (com.ralvolor.wms.util.H2Procedures) ----------
CREATE ALIAS p_instNoCreator FOR "com.ralvolor.wms.util.H2Procedures.p_instNoCreator";
CREATE ALIAS TF_report_yjtxb FOR "com.ralvolor.wms.util.H2Procedures.TF_report_yjtxb";

-- warehouse operations
ALTER TABLE cpPdd ADD COLUMN sftz varchar(100) DEFAULT '0';
ALTER TABLE cpPdd ADD COLUMN tzr varchar(100);
ALTER TABLE cpPdd ADD COLUMN tzsj datetime;
ALTER TABLE cpPddMx ADD COLUMN dh varchar(100);
ALTER TABLE cpPddMx ADD COLUMN cfwzxx varchar(4000);
ALTER TABLE cpPddMx ADD COLUMN rksj datetime;
ALTER TABLE cpPddMx ALTER COLUMN qczt SET DEFAULT '0';
ALTER TABLE cpPddMx ALTER COLUMN hkzt SET DEFAULT '0';
ALTER TABLE cpzkzl ADD COLUMN zlztBgfx varchar(100);
ALTER TABLE cpzkzl ALTER COLUMN zt SET DEFAULT '0';
ALTER TABLE qtzl ALTER COLUMN zt SET DEFAULT '0';
ALTER TABLE qtzl ALTER COLUMN scsj SET DEFAULT GETDATE();
ALTER TABLE qtzl ALTER COLUMN sl int;
ALTER TABLE zlztzhd ADD COLUMN buildno varchar(100);
ALTER TABLE zlztzhd ADD COLUMN packetindex varchar(100);
ALTER TABLE zlztzhd ALTER COLUMN shzt SET DEFAULT '0';
ALTER TABLE kwjbxx ALTER COLUMN zdcksd SET DEFAULT '0';
ALTER TABLE StackLines_code ADD COLUMN Linid varchar(100);
ALTER TABLE cpZkzlMX ADD COLUMN (cpgg1 varchar(100), cpgg2 varchar(100), cpgg3 varchar(100), jldw varchar(100), cfwzxx varchar(4000),
    gydw varchar(100), rksj datetime, pmh varchar(100), wzlb varchar(100), jhj decimal(18,3), scrq datetime);
CREATE ALIAS p_finishPdd FOR "com.ralvolor.wms.util.H2Procedures.p_finishPdd";
CREATE ALIAS p_checkZlztZhd FOR "com.ralvolor.wms.util.H2Procedures.p_checkZlztZhd";
CREATE ALIAS p_托盘直接出库 FOR "com.ralvolor.wms.util.H2Procedures.p_托盘直接出库";
CREATE ALIAS p_生成整托盘转库指令 FOR "com.ralvolor.wms.util.H2Procedures.p_生成整托盘转库指令";
CREATE ALIAS p_将深货位出库托盘转入浅货位 FOR "com.ralvolor.wms.util.H2Procedures.p_将深货位出库托盘转入浅货位";
CREATE ALIAS TF_出入库托盘信息 FOR "com.ralvolor.wms.util.H2Procedures.TF_出入库托盘信息";
-- production and battery cells
ALTER TABLE sc_gcgzb ADD COLUMN rq date;
ALTER TABLE sc_cells_jcjg ADD COLUMN (jlsj datetime, tpbh varchar(100), cfwz varchar(100), recipeNo varchar(100),
    PC varchar(100), kwbh varchar(100), T1V decimal(18,3), T2V decimal(18,3), T3V decimal(18,3), T2_T3V decimal(18,3),
    stepIndex int, stepName varchar(100), V decimal(18,3), I decimal(18,3), C decimal(18,3), R decimal(18,3),
    CVTime decimal(18,3), CVCapicity decimal(18,3), TimeConsuming decimal(18,3), NG_Code varchar(100), NG varchar(100));

-- reports, settlement
-- receipt/issue/balance per warehouse, settlement day and product (written by the settlement, CpbbManager)
CREATE TABLE rpt_cpsfc (
    ckmc varchar(20),
    jsrq datetime,
    cpbh varchar(100),
    cpmc varchar(100),
    cpgg1 varchar(100),
    cpgg2 varchar(100),
    cpgg3 varchar(100),
    jzl decimal(18,3),
    jldw varchar(100),
    jhj decimal(18,3),
    sqjc decimal(18,3),
    brsc decimal(18,3),
    brxs decimal(18,3),
    yk decimal(18,3),
    brjc decimal(18,3)
);
-- stock ledger: the audited movements of cpcrmxz_v in order (AutoID), zy = supplier or customer, with running balances per
-- product and quality state (jcsl) and also per supplier (pjcsl); yy = document type name
CREATE VIEW rpt_ckbgz AS
SELECT v.*, v.jcsl-v.rksl+v.cksl qcsl FROM (
SELECT ROW_NUMBER() OVER (ORDER BY a.rq, a.sfrk DESC, a.dh, a.cpbh) AutoID, a.rq, a.dh appendix1,
       ISNULL(t.mc, a.lx) yy, COALESCE(g.jianc, k.jianc, a.lyqx) zy, a.cpbh, a.lpxx, a.zlzt, a.ckmc, a.srsl rksl, a.fcsl cksl,
       SUM(a.srsl-a.fcsl) OVER (PARTITION BY a.cpbh, a.zlzt ORDER BY a.rq, a.sfrk DESC, a.dh ROWS UNBOUNDED PRECEDING) jcsl,
       SUM(a.srsl-a.fcsl) OVER (PARTITION BY a.cpbh, a.zlzt, ISNULL(a.lpxx,'') ORDER BY a.rq, a.sfrk DESC, a.dh ROWS UNBOUNDED PRECEDING) pjcsl,
       0 bCanceled
FROM cpcrmxz_v a LEFT JOIN usun_dm_mc_dzb t ON t.sbm='CRKDLX' AND t.dm=a.lx
     LEFT JOIN gysxx g ON g.dm=a.lyqx AND a.sfrk='1' LEFT JOIN khxx k ON k.dm=a.lyqx AND a.sfrk='0' WHERE a.zt>0) v;
-- in/out frequency (CrkplPane): finished instructions with goods, by cell and product; yf = month
CREATE VIEW v_report_kwrkpl AS
SELECT zlbh, kwbh, cpbh, ckmc, CAST(wcsj AS DATE) rq, FORMATDATETIME(wcsj,'yyyy-MM') yf
FROM cprkzl WHERE zt='2' AND cpbh IS NOT NULL;
CREATE VIEW v_report_kwckpl AS
SELECT zlbh, kwbh, cpbh, ckmc, CAST(wcsj AS DATE) rq, FORMATDATETIME(wcsj,'yyyy-MM') yf
FROM ckzl WHERE zt='2' AND cpbh IS NOT NULL;
CREATE VIEW v_report_kwcrkpl AS
SELECT * FROM v_report_kwrkpl UNION ALL SELECT * FROM v_report_kwckpl;
CREATE VIEW v_report_cprkpl AS SELECT * FROM v_report_kwrkpl;
CREATE VIEW v_report_cpckpl AS SELECT * FROM v_report_kwckpl;
CREATE VIEW v_report_cpcrkpl AS SELECT * FROM v_report_kwcrkpl;
CREATE ALIAS TF_cpGysSfc FOR "com.ralvolor.wms.util.H2Procedures.TF_cpGysSfc";
CREATE ALIAS TF_ckfhtj FOR "com.ralvolor.wms.util.H2Procedures.TF_ckfhtj";

-- database backup schedule (catalog 7, DbBackupManager)
CREATE TABLE sys_autobackup (
    id int NOT NULL PRIMARY KEY,
    starttime varchar(6),
    endtime varchar(6),
    frequency varchar(2),
    freinterval varchar(5),
    blsj varchar(3),
    backupdir varchar(260),
    sun char(1), mon char(1), tue char(1), wed char(1), thu char(1), fri char(1), sat char(1),
    sfqy char(1),
    zhbfsj datetime,
    filename varchar(260),
    filesize decimal(18,0)
);
-- ConfigPane lists the user-level items (lx='U') in groups (groupID)
ALTER TABLE sys_config ADD lx char(1) DEFAULT 'U';
ALTER TABLE sys_config ADD groupID int DEFAULT 0;
-- the operation log (sys.client.Log) lists the newest first by AutoID
ALTER TABLE sys_log ADD AutoID bigint IDENTITY;

-- outbound orders and instructions
CREATE ALIAS p_finishCkd FOR "com.ralvolor.wms.util.H2Procedures.p_finishCkd";
CREATE ALIAS p_出库确认 FOR "com.ralvolor.wms.util.H2Procedures.p_出库确认";

-- inbound orders and instructions; finishing an instruction of any table moves its stock
CREATE ALIAS p_finishInstruction FOR "com.ralvolor.wms.util.H2Procedures.p_finishInstruction";
CREATE ALIAS p_cancelFinishInstruction FOR "com.ralvolor.wms.util.H2Procedures.p_cancelFinishInstruction";
CREATE ALIAS p_finishRkd FOR "com.ralvolor.wms.util.H2Procedures.p_finishRkd";
CREATE ALIAS p_deleteCprkd FOR "com.ralvolor.wms.util.H2Procedures.p_deleteCprkd";
CREATE ALIAS p_cprk_ckap FOR "com.ralvolor.wms.util.H2Procedures.p_cprk_ckap";
CREATE ALIAS TF_待入库产品各巷道库位分配数 FOR "com.ralvolor.wms.util.H2Procedures.TF_待入库产品各巷道库位分配数";
CREATE TRIGGER tr_cprkzl_stock AFTER UPDATE ON cprkzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$InstructionTrigger';
CREATE TRIGGER tr_ckzl_stock AFTER UPDATE ON ckzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$InstructionTrigger';
CREATE TRIGGER tr_cpzkzl_stock AFTER UPDATE ON cpzkzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$InstructionTrigger';
CREATE TRIGGER tr_qtzl_stock AFTER UPDATE ON qtzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$InstructionTrigger';
-- a pending instruction holds its cell (kwjbxx.sfsd = its number, suolx 1 inbound); finished or deleted, it frees it
CREATE TRIGGER tr_cprkzl_lock AFTER INSERT, UPDATE, DELETE ON cprkzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$CellLockTrigger';
CREATE TRIGGER tr_ckzl_lock AFTER INSERT, UPDATE, DELETE ON ckzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$CellLockTrigger';
CREATE TRIGGER tr_cpzkzl_lock AFTER INSERT, UPDATE, DELETE ON cpzkzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$CellLockTrigger';
CREATE TRIGGER tr_qtzl_lock AFTER INSERT, UPDATE, DELETE ON qtzl FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$CellLockTrigger';
-- a part's stock of a supplier (物料供应商关系.ybzKcs) follows the stock of the part with that supplier as lpxx
CREATE TRIGGER tr_cpkcxx_ybzkcs AFTER INSERT, UPDATE, DELETE ON cpkcxx FOR EACH ROW CALL 'com.ralvolor.wms.util.H2Procedures$SupplierStockTrigger';

-- the ERP document queue (JkglPane, catalog 88/1-5). ERP writes each in/out document it
-- sends to the WMS here: a header (zt per code table JKZT: 0 ready, 1 downloaded, 3 void; lx per
-- CRKDLX) and its lines; downloading makes the WMS voucher (cprkd/ckd, djlsh = zbjlh, djbh = pzbh).
CREATE TABLE W_I_CRK1 (
    zbjlh int NOT NULL PRIMARY KEY,
    lx varchar(100),
    zlx varchar(100),
    pzbh varchar(100),
    zt varchar(100) DEFAULT '0',
    sflz varchar(100),
    djrq datetime,
    ckbh varchar(100),
    ddbh varchar(100),
    lyqx varchar(200),
    czy varchar(100),
    zl varchar(100),
    xfsj datetime DEFAULT GETDATE(),
    fksj datetime,
    bz varchar(4000)
);
CREATE TABLE W_I_CRK2 (
    zbjlh int NOT NULL,
    mxbh int NOT NULL,
    wzbh varchar(100),
    wlmc varchar(100),
    wlgg varchar(100),
    ph varchar(100),
    sl decimal(18,3),
    txm varchar(100),
    scrq datetime,
    bz varchar(4000),
    PRIMARY KEY (zbjlh, mxbh)
);
CREATE VIEW W_I_CRK1_V AS SELECT * FROM W_I_CRK1;
-- wzlb: the material type that limits a user's documents (ClientUtil.getMaterialTypeFilterOfMe)
CREATE VIEW W_I_CRK2_V AS
SELECT m.*, c.wzlb FROM W_I_CRK2 m LEFT JOIN cpxx c ON c.cpbh=m.wzbh;

-- 退料入库/退货入库 (SjRkPane, ThRkPane) save the inbound order's zlx as the outbound ones do
ALTER TABLE cprkd ADD COLUMN zlx varchar(100);

-- pull outbound — the stock chooser of 拉动出库 (LadongCk, 出库库位筛选条件 xnkw!=2): free stock of
-- original-package parts, i.e. of cells other than the sorting cells (xnkw 2), with the columns of cp_kyKcmx_v
CREATE VIEW v_可出库原包装零件信息 AS
SELECT v.* FROM cp_kyKcmx_v v JOIN kwjbxx w ON w.ckmc=v.ckck AND w.kwbh=v.kwbh WHERE w.xnkw<>'2';
