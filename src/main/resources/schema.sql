-- Delivery query results (DeliveryQueryTask), one row per source bill row.
CREATE TABLE t_mds_deliverydata (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdeliveryquerysetid BIGINT DEFAULT 0,
    fstockorg BIGINT DEFAULT 0,
    fmateriel BIGINT DEFAULT 0,
    fdeliverytype VARCHAR(20) DEFAULT ' ',
    fdeliverydate TIMESTAMP,
    frundate TIMESTAMP,
    fqty DECIMAL(23,10) DEFAULT 0,
    funit BIGINT DEFAULT 0,
    fbilltype VARCHAR(64) DEFAULT ' '
);

-- Week-roll backup of the forecast detail (WeekrollMain backs up and restores t_mds_fcdatadtlent through it).
CREATE TABLE T_MDS_FCDATADTLENTBK (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fmaterialid BIGINT DEFAULT 0,
    fcycletyped VARCHAR(20) DEFAULT ' ',
    fdatenode TIMESTAMP,
    ffcqty DECIMAL(23,10) DEFAULT 0,
    fnowqty DECIMAL(23,10) DEFAULT 0,
    fqtysrc VARCHAR(20) DEFAULT ' ',
    fplangp BIGINT DEFAULT 0,
    fwriteoffnum DECIMAL(23,10) DEFAULT 0,
    fprodorg BIGINT DEFAULT 0,
    fbaseunitid BIGINT DEFAULT 0,
    fremark VARCHAR(255) DEFAULT ' ',
    fweekrollid BIGINT DEFAULT 0,
    fverid BIGINT DEFAULT 0
);

-- Scheduler task definitions of this project's task classes; the code finds them by class name or number.
INSERT INTO t_sch_taskdefine (fid, fnumber, fname, fclassname, fappid) VALUES
    ('MDSTASK01', 'DPSSiteHandlerTask', 'DPSSiteHandlerTask', 'kd.mmc.mds.common.dspsite.DPSSiteHandlerTask', 'mds'),
    ('MDSTASK02', 'WeekrollTask', 'WeekrollTask', 'kd.mmc.mds.common.weekroll.WeekrollTask', 'mds'),
    ('MDSTASK03', 'FNSetoffTask', 'FNSetoffTask', 'kd.mmc.mds.common.setoff.FNSetoffTask', 'mds'),
    ('MDSTASK04', 'OrderPoolDataTask', 'OrderPoolDataTask', 'kd.mmc.mds.common.orderpool.task.OrderPoolDataTask', 'mds'),
    ('MDSTASK05', 'DeliveryQueryTask', 'DeliveryQueryTask', 'kd.mmc.mds.common.deliveryquery.task.DeliveryQueryTask', 'mds'),
    ('MDSTASK06', 'DpsArrangeTask', 'DpsArrangeTask', 'kd.mmc.mds.common.dpsarrange.DpsArrangeTask', 'mds'),
    ('MDSTASK07', 'StockUpStatusTask', 'StockUpStatusTask', 'kd.mmc.mds.common.stockup.task.StockUpStatusTask', 'mds'),
    ('MDSTASK08', 'StockUpStatusImportTask', 'StockUpStatusImportTask', 'kd.mmc.mds.common.stockup.task.StockUpStatusImportTask', 'mds'),
    ('MDSTASK09', 'ProbabilityFetchRecordTask', 'ProbabilityFetchRecordTask', 'kd.mmc.mds.common.probability.task.ProbabilityFetchRecordTask', 'mds'),
    ('MDSTASK10', 'ProbabilityFetchSampleTask', 'ProbabilityFetchSampleTask', 'kd.mmc.mds.common.probability.task.ProbabilityFetchSampleTask', 'mds'),
    ('MDSTASK11', 'ProbabilityAnalysisTask', 'ProbabilityAnalysisTask', 'kd.mmc.mds.common.probability.task.ProbabilityAnalysisTask', 'mds'),
    ('MDSTASK12', 'ProbabilityExportTask', 'ProbabilityExportTask', 'kd.mmc.mds.common.probability.task.ProbabilityExportTask', 'mds'),
    ('MDSTASK13', 'HisUseTask', 'HisUseTask', 'kd.mmc.mds.common.probability.task.HisUseTask', 'mds'),
    ('MDSTASK14', 'GeneralBackupTask', 'GeneralBackupTask', 'kd.mmc.mds.common.probability.task.GeneralBackupTask', 'mds');

-- Backup of the set-off report rows (SetOffCommonUtil.backupSetoffData): the columns of
-- t_mds_fnreport plus the log that made the copy.
CREATE TABLE t_mds_fnreportbk AS SELECT * FROM t_mds_fnreport WITH NO DATA;
ALTER TABLE t_mds_fnreportbk ADD COLUMN IF NOT EXISTS fsetofflogid BIGINT DEFAULT 0;

-- Snapshots of plan data (FastPhotoCalcTaskUtil): copies of the plan tables; a snapshot head is numbered by frule.
CREATE TABLE t_mds_fcdatats_kz AS SELECT * FROM t_mds_fcdatats WHERE 1 = 0;
ALTER TABLE t_mds_fcdatats_kz ADD COLUMN frule BIGINT DEFAULT 0;
CREATE TABLE t_mds_fcdatatsentry_kz AS SELECT * FROM t_mds_fcdatatsentry WHERE 1 = 0;
CREATE TABLE t_mds_dateentry_kz AS SELECT * FROM t_mds_dateentry WHERE 1 = 0;
-- New entry id of a snapshot (fkzid) against the plan entry or date entry it copies (forigid).
CREATE TABLE t_mds_fcdatatsentry_kz_ref (
    fkzid BIGINT NOT NULL PRIMARY KEY,
    forigid BIGINT DEFAULT 0
);

-- Task definitions of the snapshot and clear-plan-data tasks (FastPhotoUtils finds them by class name, ClearMdsPlanDataUtils by number).
INSERT INTO t_sch_taskdefine (fid, fnumber, fname, fclassname, fappid) VALUES
    ('MDSTASK16A', 'FastPhotoTask', 'FastPhotoTask', 'kd.mmc.mds.formplugin.basedata.task.FastPhotoTask', 'mds'),
    ('MDSTASK16B', 'FastPhotoSetTask', 'FastPhotoSetTask', 'kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask', 'mds'),
    ('MDSTASK16C', 'ClearMdsPlanDataTask', 'ClearMdsPlanDataTask', 'kd.mmc.mds.formplugin.basedata.task.ClearMdsPlanDataTask', 'mds');

-- Task definitions of the demand-plan and forecast calculation tasks (CalcuColumns, PlanExecCommonUtil, ForecastCalUtil).
INSERT INTO t_sch_taskdefine (fid, fnumber, fname, fclassname, fappid) VALUES
    ('MDSCALC01', 'BaseCalcRunningTask', 'BaseCalcRunningTask', 'kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask', 'mds'),
    ('MDSCALC02', 'ForecastCalRunningTask', 'ForecastCalRunningTask', 'kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask', 'mds');
