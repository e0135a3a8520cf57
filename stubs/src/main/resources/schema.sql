-- Permission grants (PermissionServiceHelper.checkPermission): a user's permission item on a form of an app, in an org (0: every org).
CREATE TABLE IF NOT EXISTS t_perm_grant (
    fuserid BIGINT NOT NULL,
    forgid BIGINT DEFAULT 0,
    fappid VARCHAR(64) NOT NULL,
    fformid VARCHAR(64) NOT NULL,
    fpermitemid VARCHAR(64) NOT NULL
);

-- System parameters (SystemParamServiceHelper), by key.
CREATE TABLE IF NOT EXISTS t_bas_sysparam (
    fkey VARCHAR(100) NOT NULL PRIMARY KEY,
    fvalue VARCHAR(2000)
);

-- Bill-type parameters (SystemParamServiceHelper.getBillTypeParameter): per bill and bill type, the JSON of the parameter form's field values.
CREATE TABLE IF NOT EXISTS t_bas_billtypeparam (
    fformid VARCHAR(64) NOT NULL,
    fbilltypeid BIGINT NOT NULL,
    fparams VARCHAR(100000)
);

-- App parameters (SliceUtil): each row's fdata holds a JSON object of parameter values.
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR(64) DEFAULT ' ',
    fenabled CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fparamid BIGINT DEFAULT 0,
    fdata VARCHAR
);

-- Entities under name-version control (NameVersionService.enableNameVersionControl).
CREATE TABLE IF NOT EXISTS t_bas_nameversionctl (
    fentity VARCHAR(64) NOT NULL PRIMARY KEY
);

-- Name versions of base data: the name of an object valid from a start date (NameVersionService.getNameVersionData).
CREATE TABLE IF NOT EXISTS t_bas_nameversion (
    fentity VARCHAR(64) NOT NULL,
    fdataid BIGINT NOT NULL,
    fname VARCHAR(255),
    fstartdate TIMESTAMP NOT NULL
);

-- Bill links (BusinessFlowDataService): a target bill pushed down from a source bill.
CREATE TABLE IF NOT EXISTS t_botp_billtracker (
    fsbillentity VARCHAR(64) NOT NULL,
    fsbillid BIGINT NOT NULL,
    ftbillentity VARCHAR(64) NOT NULL,
    ftbillid BIGINT NOT NULL
);
