/*
 * Supports a forecast set-off run. It creates and tracks run-log bills, writes and backs up
 * set-off result rows, and works out which materials, manufacturing strategies and product-family
 * links a set-off configuration covers. Run state is kept in the log's execstat: CreateSetoffLog
 * writes "B", getTaskIsWork treats only "B" as running, and stoptask writes "C" before clearing
 * job and plan ids on the linked settings. Lookups that take a snapshot id try loadCacheDatas
 * first and run a live query when it returns null. Result rows go in through BatchInsertTable,
 * whose parameter arrays must follow the column lists built next to them.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.botp.BusinessFlowDataService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * 功能类使用的公共函数集合
 */
public class SetOffCommonUtil {
    /**
     * Form id used to create, load and open the set-off log bill, and the code-rule key for its
     * number.
     */
    public static final String MDS_SETOFFLOG = "mds_setofflog";
    
    /**
     * 按周计算的最小周
     */
    public static final int WeekFirst = 2;
    /**
     * 按月计算的最小周
     */
    public static final int MonthFirst = 5;
    private static final Log logger = LogFactory.getLog(SetOffCommonUtil.class);
    /**
      * 创建一张预测冲减记录表,返回表记录
      * @param settoolid:模式主键
      * @return
      */
     public static DynamicObject CreateSetoffLog(List<Long> settoolid)
     {
             // The number is drawn from the code rule against this new bill before any field is
             // set. The same value becomes both number and name.
             DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(MDS_SETOFFLOG);
             String unRepeatNumber = getUnRepeatNumber(bill, MDS_SETOFFLOG);
             DynamicObjectCollection entrys = bill.getDynamicObjectCollection("setofftoolentry");
             DynamicObjectType sType = entrys.getDynamicObjectType();
             
             bill.set("number", unRepeatNumber);
             bill.set("name", unRepeatNumber);
             bill.set("createorg", RequestContext.get().getOrgId());
             bill.set("org", RequestContext.get().getOrgId());
             bill.set("ctrlstrategy", "5");
             // execstat "B" is the value getTaskIsWork reports as running, so a new log starts in
             // the running state. stoptask later moves it to "C".
             bill.set("execstat", "B");
             bill.set("creator", UserServiceHelper.getCurrentUserId());
             bill.set("createtime", new Date());
             bill.set("modifier", UserServiceHelper.getCurrentUserId());
             bill.set("modifytime", new Date());
             bill.set("status", "C");
             bill.set("enable", "1");
             // i gives each entry a 1-based seq in the order of settoolid. For example, a list [7,
             // 9] becomes two rows: setoffid 7 with seq 1, and setoffid 9 with seq 2.
             int i=0;
             for(Long toolid:settoolid)
             {
                 i+=1;
                 DynamicObject entry = new DynamicObject(sType);
                 entry.set("setoffid", toolid);
                 entry.set("seq", i);
                 entrys.add(entry);
             }
             
             // The first element of the save result is returned as the log. An empty result yields
             // null, which CreateSetoffLogAddShow treats as nothing to show.
             Object[] res = SaveServiceHelper.save(new DynamicObject[] { bill });
             // The base-data cache entry for this bill is cleared right after saving, so a later
             // cached read goes back to storage.
             BaseDataServiceHelper.clearCache(bill);
             if (res.length > 0) 
             {
               return (DynamicObject)res[0];
             }
             else 
             {
                 return null;
             }
     }
     
     /**
      * 预测冲减处理按钮执行对象方法：创建这次预测冲减的日志表，返回这个表的对象。
      * @param view 当前视图里的表单
      * @param settoolid 当前要进行的预测冲减的冲减项目id集合
      * @return
      */
     public static  DynamicObject CreateSetoffLogAddShow(IFormView view,List<Long> settoolid)
     {
         // Creation and saving happen first. The view is only used afterwards to open what was
         // saved.
         DynamicObject  obj= CreateSetoffLog(settoolid);
         // The form opens only when a log was saved and a view was given. Callers without a UI can
         // pass a null view and still get the saved log back.
         if(obj!=null&&view!=null)
         {
             BillShowParameter showParameter = new BillShowParameter();
             showParameter.setFormId(MDS_SETOFFLOG);
             showParameter.setPkId(obj.getPkValue());
             // Opens the saved log by primary key in a new main tab, read-only, and passes the
             // custom parameter isexec = "true" to the opened form.
             showParameter.setCustomParam("isexec", "true");
             showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
             showParameter.setStatus(OperationStatus.VIEW);   
             view.showForm(showParameter);
         }
         return obj;
     }
    
    
    
    /**
     * 获取唯一值单据编码
     * @param obj 数据对象
     * @param objtag 单据标识
     * @return
     * 唯一的单据标识
     */
    public static synchronized String getUnRepeatNumber(DynamicObject obj,String objtag)
    {
        // Draws a number from the code rule for objtag under the current org, then queries objtag
        // for a bill already holding it. The method is synchronized on the class, so within one
        // JVM two callers cannot interleave the draw and the check.
        String snumber= CodeRuleServiceHelper.getNumber(objtag, obj, String.valueOf(RequestContext.get().getOrgId()));
        QFilter qsfilter=new QFilter("number","=",snumber);
        DynamicObjectCollection qobj=QueryServiceHelper.query(objtag, "id", new QFilter[] {qsfilter});
        // On a clash, the last three characters are bumped once through getNewNumber. If the bump
        // throws, for instance on a non-digit tail, the error is only logged and the clashing
        // number is returned unchanged.
        if(!qobj.isEmpty())
        {
            try {
                snumber=getNewNumber(snumber);
            } catch (Exception e) {
               logger.info(e.getMessage());
            }
        }
        return snumber;    
    }
    
    /**
     * 计算新的number
     * @param snumber
     */
    public static String getNewNumber(String snumber)
    {
        // Treats the last three characters as a counter, so "AB012" becomes "AB" + "013".
        // Integer.parseInt throws on a non-digit tail, and substring throws for a string shorter
        // than three characters.
        String last=snumber.substring(snumber.length()-3, snumber.length());
        String first=snumber.substring(0,snumber.length()-3);
        int i=Integer.parseInt(last);
        i=i+1;
        // leftPad pads to three digits but never truncates, so "AB999" becomes "AB1000", one
        // character longer.
        last=StringUtils.leftPad(String.valueOf(i),3,"0");
        return first+last;    
    }
    
    
     /**
      * 获取日期时间:yyyyMMddHHmmss
      * @return
      */
     public static String getDateString()
     {
         // Formats the current moment as 14 digits, year down to second, in the default time zone.
         // A new SimpleDateFormat is built per call because that class is not thread-safe.
         Date date = new Date(System.currentTimeMillis());  
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
         return simpleDateFormat.format(date);
     }      
     
     /**
      * 根据任务id获取任务状态
      * 
      * @param taskid
      *            : 任务id
      * @return
      */
     public static TaskInfo getTaskStat(String taskid) {
         return  JobClient.queryTask(taskid);
     }
     
     /**
      * 停止正在运行的任务
      */
     public static void stoptask(Long setoffLogid)
     {
         //停止任务，并且修改数据库中为停止状态
         try {
             // The log is set to "C" and saved before the settings are cleared. Every exception is
             // only logged, so the caller gets no signal of failure.
             DynamicObject setofflog=BusinessDataServiceHelper.loadSingle(setoffLogid, MDS_SETOFFLOG);
             setofflog.set("execstat", "C");
             SaveServiceHelper.update(setofflog);
             
             //清除中间计划以及任务
             UpdateSetJobAndPlan(setofflog);  
         } catch (Exception e) {
        logger.warn(e);
         }      
     }
     
     /**
      * 更新预测冲减配置表中的任务以及计划id
      * @param setoffLogid 预测冲减日志表
      */
     public static void UpdateSetJobAndPlanById(Long setoffLogid)
     {    
         DynamicObject setoffLog;
         try {
             // Loads the full log by id and hands it to UpdateSetJobAndPlan. Load errors are
             // logged and swallowed.
             setoffLog = BusinessDataServiceHelper.loadSingle(setoffLogid,
                     "mds_setofflog");
             UpdateSetJobAndPlan(setoffLog);
         } catch (Exception e) {
        logger.warn(e);
         }
     }
         
     /**
      * 更新预测冲减配置表中的任务以及计划id
      * @param setoffLog 预测冲减日志表
      */
     public static void UpdateSetJobAndPlan(DynamicObject setoffLog)
     {
         // Walks from log entries to each set-off tool (mds_setofftool), then to its entryentity
         // rows, then to each referenced mds_setoffsetting, and blanks jobid and planid on every
         // setting reached.
         DynamicObjectCollection logentrys=setoffLog.getDynamicObjectCollection("setofftoolentry");
         if(logentrys==null)
         {
             return ;
         }
         DynamicObject dobj;
         DynamicObject setofftool,setItem;
         DynamicObjectCollection setoffset;
         try {
             for(DynamicObject  item: logentrys)
             {
                 dobj=item.getDynamicObject("setoffid");
                 // Entries whose setoffid reference is empty are skipped rather than failing the
                 // walk.
                 if(dobj==null)
                 {
                     continue;
                 }
                 setofftool=BusinessDataServiceHelper.loadSingle(Long.valueOf(dobj.getLong("id")), "mds_setofftool");
                 setoffset=setofftool.getDynamicObjectCollection("entryentity");
                 for(DynamicObject set:setoffset)
                 {
                     // Each setting is loaded and saved on its own, so a setting shared by several
                     // tools is written once per occurrence. The first exception stops all
                     // remaining updates and is only logged.
                     setItem=BusinessDataServiceHelper.loadSingle(set.getDynamicObject("setid").getPkValue(), "mds_setoffsetting");
                     setItem.set("jobid", "");
                     setItem.set("planid", "");
                     SaveServiceHelper.save(new DynamicObject[] { setItem });     
                 }
             }
         } catch (Exception e) {
            logger.warn(e);
         }
     }
     
     /**
      * 获取预测冲减日志的执行状态
      * @param setoffLogId
      * @return
      */
     public static String getExecStat(Long setoffLogId)
     {  
         try { 
             // Reads fexecstat straight from the table on the scm route, bypassing the ORM. A
             // missing row returns "" rather than null, and exceptions are rethrown unchanged.
             return   DB.query(DBRoute.of("scm"), "select fexecstat from t_mds_setofflog where fid=?",
                         new Object[] {setoffLogId  },
                         rs -> {
                             if (rs.next()) {
                                 return rs.getString(1);
                             }
                             return "";
                         });           
                 }           
                 catch (Exception e) {
              throw e ;
                 }       
     }
     
     /**
      * 获取日期对象中去除时分秒得到的日期
      * @param curdate
      * @return
      */
     public static Date  formatDate(Date curdate)
     {
         // Keeps the calendar day of curdate and zeroes hour, minute, second and millisecond in
         // the default time zone.
         Calendar instance = Calendar.getInstance();
         instance.setTime(curdate);         
         instance.set(Calendar.HOUR_OF_DAY, 0); 
         instance.set(Calendar.MINUTE, 0);    
         instance.set(Calendar.SECOND, 0);  
         instance.set(Calendar.MILLISECOND, 0);
         return instance.getTime();
     }
     
     public static Date stringToDate(String firstDay) {
         // Parses the "yyyy-MM-dd" pattern. On failure the exception is logged and null is
         // returned, so callers must handle null. Text after a valid date prefix, such as a time
         // part, is ignored by parse.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
         Date date = null;
         try {
             date = sdf.parse(firstDay);
         }catch (Exception e) {
             logger.warn(e);
         }
         return date;
     }
     /**
      * 获取本周星期几
      * @param addone 是否提前一天
      * @param x 返回周几的值
      * @return
      */
     public static Date getThisWeekXday(boolean addone, int x)
     {
         // Returns the latest day, on or before today, whose DAY_OF_WEEK equals x. Calendar
         // numbering runs from 1 = Sunday to 7 = Saturday. The time of day of the current moment
         // is kept.
         Calendar cal = Calendar.getInstance();
         cal.setTime(  new Date());
        //获取当前的日期是周几 1,2,3...7 其中1表示周日
         int dayWeek =  cal.get(Calendar.DAY_OF_WEEK);
         // Sunday is moved back to Saturday so it belongs to the week that began on the preceding
         // Monday. This shift, not setFirstDayOfWeek, is what makes the week Monday-based, because
         // DAY_OF_WEEK numbers do not change with the first day of week.
         if(1 == dayWeek) 
         {
             cal.add(Calendar.DATE,-1);
         }
         cal.setFirstDayOfWeek(Calendar.MONDAY);//当前一周开始的第一天为星期一
         int day =  cal.get( Calendar.DAY_OF_WEEK);
         // Computes the backward offset. On Wednesday (4) with x = 2 it is 2 - 4 = -2, this week's
         // Monday. On Monday (2) with x = 4 it is 4 - 2 - 7 = -5, the Wednesday of the previous
         // week.
         if(day < x)
         {
             day =  x - day -7;
         }
         else
         {
             day =  x - day;
         }
          // 向前提前1天
         if(addone)
         {
             cal.add(Calendar.DATE, day-1);
         }
         else
         {
         cal.add(Calendar.DATE, day);   //获取当前一周的星期几
         }
         return cal.getTime();
     }
     /**
      * 扣除日期
      * @param cdate 指定日期
      * @param x: 扣除的数量
      * @return 扣除天数后的日期,去除其中的时分秒
      */
     public static Date cutDate(Date cdate,int x)
     {
         // Shifts by x days, where a negative x goes back, and then truncates to midnight. For
         // example, x = -1 gives the previous day at 00:00.
         Calendar cal = Calendar.getInstance(); 
         cal.setTime(cdate); 
         cal.add(Calendar.DATE, x);
         cal.set(Calendar.HOUR_OF_DAY, 0); 
         cal.set(Calendar.MINUTE, 0);    
         cal.set(Calendar.SECOND, 0);  
         cal.set(Calendar.MILLISECOND, 0);
         return cal.getTime();
     }     
     /**
      * 获取下周的某一天.
      * @param mondaydate 周一所在这周的日期
      * @param muit:延后周的倍数
      * @return
      */
     public static Date getNextWeekXday(Date mondaydate,Integer muit)
     {
         Calendar cal = Calendar.getInstance(); 
         cal.setTime(mondaydate);
         // A muit of 1 or less returns the given date itself. A muit of 3 adds 7 × 2 = 14 days.
         // The date is only truncated to midnight, not aligned to a Monday.
         if(muit>1)
         {
             Integer pMuit=muit-1;
             cal.add(Calendar.DATE, 7*pMuit);
         }         
         cal.set(Calendar.HOUR_OF_DAY, 0); 
         cal.set(Calendar.MINUTE, 0);    
         cal.set(Calendar.SECOND, 0);  
         cal.set(Calendar.MILLISECOND, 0);
         return cal.getTime();
     }
     /**
      * 获取指定日期所在周的星期x
      * @param fdate 当前日期
      * @param x 返回周几的值
      * @return
      */
     public static Date getDateWeekMonday(Date fdate,int x)
     {
         Calendar cal = Calendar.getInstance();
         cal.setTime(fdate);
        //获取当前的日期是周几 1,2,3...7 其中1表示周日
         int dayWeek =  cal.get(Calendar.DAY_OF_WEEK);
         // Uses the same Monday-based stepping as getThisWeekXday, applied to fdate and truncated
         // to midnight. For a Sunday fdate with x = 2, the date first becomes Saturday (7), and
         // then 2 - 7 = -5 days gives the Monday that began that week.
         if(1 == dayWeek) 
         {
             cal.add(Calendar.DATE,-1);
         }
         cal.setFirstDayOfWeek(Calendar.MONDAY);//当前一周开始的第一天为星期一
         int day =  cal.get( Calendar.DAY_OF_WEEK);
         if(day < x)
         {
             day =  x - day -7;
         }
         else
         {
             day =  x - day;
         }
         cal.add(Calendar.DATE, day);   //获取当前一周的星期几
         cal.set(Calendar.HOUR_OF_DAY, 0); 
         cal.set(Calendar.MINUTE, 0);    
         cal.set(Calendar.SECOND, 0);  
         cal.set(Calendar.MILLISECOND, 0);
         return cal.getTime();               
     }
     
     /**
      * 获取月的第一个星期x
      * @param gdate 给定的日期
      * @param cutone 是否向前移动一天
      * @return
      */
     public static Date  getMonthFirstXday(Date gdate,boolean cutone,int  calenderdayemu)
     {
         Calendar cal = Calendar.getInstance();
         cal.setTime(gdate);         
         int month= cal.get(Calendar.MONTH)+1;
         int year= cal.get(Calendar.YEAR);
         cal.set(Calendar.YEAR, year);
         cal.set(Calendar.MONTH, month-1);
         // Starts at day 1 of gdate's month and steps forward until DAY_OF_WEEK equals
         // calenderdayemu, which must be a Calendar value from 1 (Sunday) to 7 (Saturday). For a
         // month that begins on a Wednesday, calenderdayemu = 2 stops on the 6th.
         int day=1;
         cal.set(Calendar.DATE, day);          
        while(cal.get(Calendar.DAY_OF_WEEK)!=calenderdayemu)
        {             
            day=day+1;
            cal.set(Calendar.DATE, day);          
        }
        // With cutone the result is the day before the match, the 5th in that example. It falls in
        // the previous month when the match is the 1st.
        if(cutone)
        {
            cal.add(Calendar.DATE, -1);              
        }
        
        cal.set(Calendar.HOUR_OF_DAY, 0); 
        cal.set(Calendar.MINUTE, 0);    
        cal.set(Calendar.SECOND, 0);  
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime(); 
     }
     
     /**
      * 判断两个日期是否同一天
      * @param date1
      * @param date2
      * @return
      */
     public static boolean isSameDate(Date date1, Date date2) 
     {
         // Compares year, month and day of month in the default time zone, so two times on the
         // same local day match whatever their hours.
         Calendar cal1 = Calendar.getInstance();
         cal1.setTime(date1);

         Calendar cal2 = Calendar.getInstance();
         cal2.setTime(date2);
         boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
         boolean isSameMonth = isSameYear && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
         boolean isSameDate = isSameMonth && cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
         return isSameDate;
     }

     /**
      * 判断指定日期是否在一段范围内
      * @param sdate 开始时间
      * @param edate 结束时间
      * @param curdate 当前日期
      * @return
      */
     public static boolean isInAreaDate(Date sdate,Date edate,Date curdate)
     {
         // Both bounds are inclusive and compared in milliseconds, so a curdate exactly equal to
         // sdate or edate counts as inside.
         if(sdate.getTime()<=curdate.getTime()&&edate.getTime()>=curdate.getTime())
         {
             return true;
         }
         return false;
     }
     
     /**
      * 计算 (enddate-startdate)的值
      * @param startDate
      * @param enddate
      * @return
      */
     public static BigDecimal calLastedTime(Date startDate,Date enddate)
     {
         // Returns the difference in seconds as a BigDecimal, computed through double. Times 1500
         // ms apart give 1.5, and a start after the end gives a negative value.
         double a=enddate.getTime();
         double b=startDate.getTime();
         double e=Double.valueOf(1000.0d);
         BigDecimal c= BigDecimal.valueOf((a-b)/e);
         return c;
     }

     /**
      * 插入中间表数据到后台中
      * @param tablename 表名称
      * @param fieldList 插入字段集合
      * @param paramsList 插入值
      * @param routeNo 数据库路由
      */
     public static void BatchInsertTable(String tablename,List<String> fieldList,List<Object[]> paramsList,String routeNo) 
     {
         StringBuilder  sb = new StringBuilder();
         // Does nothing when there are no columns, no rows, an empty table name, or a name that
         // lacks "t_" in any letter case.
         if (fieldList.isEmpty()||paramsList.isEmpty() || "".equals(tablename)) { return;}
         if(tablename.toLowerCase().indexOf("t_")<0)//中间表的名称需包含t_
         {
             return;
         }
         // An empty route falls back to "scm"; any other route string is used exactly as given.
         if ("".equals(routeNo)) { routeNo = "scm";}         
         // Builds one "?" per column. For columns [fid, fqty] the statement is "insert into t_x
         // (fid,fqty) values(?,?) ". Every Object[] in paramsList must hold exactly
         // fieldList.size() values in the same column order.
         List<String> lstW=new ArrayList<>(41); //存放字段字符串
         for(int i=0;i<fieldList.size();i++)
         {
             lstW.add("?");
         }
         //组装上传执行的sql 
         sb
         .append("insert into ")
         .append(tablename)
         .append(" (")
         .append(String.join(",", fieldList))
         .append(") values(")
         .append(String.join(",", lstW))        //插入参数字段
         .append(") ")
         ;
         // All rows are sent in one batch call, so a caller controls batch size by how many arrays
         // it passes at once.
         DB.executeBatch(DBRoute.of(routeNo), sb.toString(),paramsList);
     }
     
     
     /**
      * 构造冲减字段设置数据
      *
      * @return List<SetoffFieldSet>
      */
     public static List<SetoffFieldSet> buildSetoffFieldSet() {
         // The list stays empty when the cached load finds no mds_setofffieldset record with
         // effect = true.
         List<SetoffFieldSet> fieldSetList = new ArrayList<>();
         // 查询条件：配置生效
         QFilter[] filters = new QFilter[]{new QFilter("effect", "=", true)};
         // 获取配置数据
         DynamicObject setoffFieldSet = BusinessDataServiceHelper.loadSingleFromCache("mds_setofffieldset", filters);
         if (setoffFieldSet == null) {
             return fieldSetList;
         }
         // 字段配置分录
         DynamicObjectCollection entryEntity = setoffFieldSet.getDynamicObjectCollection("entryentity");
         // 缓存预测冲减记录表数据实体
         MainEntityType fnReportType = EntityMetadataCache.getDataEntityType("mds_fnreport");
         // Each entry maps a source type and source field onto an mds_fnreport property. Entries
         // are skipped when target, source type or source field is blank, when the target property
         // is unknown, when it has no database alias, or when the source-type key is blank. Only
         // the last three cases are logged.
         for (DynamicObject row : entryEntity) {
             // 目标字段标识
             String targetFieldKey = row.getString("targetfieldkey");
             // 来源类型明细
             DynamicObject sourceType = row.getDynamicObject("sourcetype");
             // 来源字段标识
             String srcFieldKey = row.getString("srcfieldkey");
             if (StringUtils.isBlank(targetFieldKey) || sourceType == null || StringUtils.isBlank(srcFieldKey)) {
                 continue;
             }
             IDataEntityProperty targetProp = fnReportType.findProperty(targetFieldKey);
             if (targetProp == null) {
                 logger.info("构造冲减字段设置：目标字段【{}】在预测冲减记录中不存在", targetFieldKey);
                 continue;
             }
             // 数据库字段名称
             String targetDbKey = targetProp.getAlias();
             if (StringUtils.isBlank(targetDbKey)) {
                 logger.info("构造冲减字段设置：目标字段【{}】不存在数据库字段", targetFieldKey);
                 continue;
             }
             // 来源类型标识
             String sourceTypeId = (String) sourceType.getPkValue();
             if (StringUtils.isBlank(sourceTypeId)) {
                 logger.info("构造冲减字段设置：来源类型主键为空");
                 continue;
             }
             // 构造冲减字段配置
             SetoffFieldSet fieldSet = new SetoffFieldSet(targetDbKey, sourceTypeId, srcFieldKey);
             // List order follows entry order. backupSetoffData uses this one list for both its
             // insert and select columns, so the two stay aligned.
             fieldSetList.add(fieldSet);
         }
         return fieldSetList;
     }
     
    /**
     * 备份预测冲减记录
     * @param setoffsetid
     * @param logid
     */
    public static Long backupSetoffData(Long setoffsetid,Long logid)
    {
         // The row count for this fsetid is taken before the copy and is what the method returns.
         Long res=DB.query(DBRoute.of("scm"), "select count(*) from t_mds_fnreport where fsetid=?", new Object[] { setoffsetid},
                rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    } else {
                        return  Long.valueOf(0);
                    }
                });
        // The same fieldSetList is appended to the insert column list and to the select list in
        // the same order, so configured columns line up one to one.
        List<SetoffFieldSet> fieldSetList = buildSetoffFieldSet();
        StringBuilder sBuilder=new StringBuilder();
        sBuilder.append("Insert into  t_mds_fnreportbk(");
        sBuilder.append("fid");
        sBuilder.append(",fbillno");
        sBuilder.append(",fbillstatus");
        sBuilder.append(",fcreatorid");
        sBuilder.append(",fcreatetime");
        sBuilder.append(",forgid");
        sBuilder.append(",fsno");
        sBuilder.append(",fbillid");
        sBuilder.append(",fbillentryid");
        sBuilder.append(",fmaterialid");
        sBuilder.append(",fokdate");
        sBuilder.append(",ffinishdate");
        sBuilder.append(",ffordate");
        sBuilder.append(",fsetoffdate");
        sBuilder.append(",fqty");
        sBuilder.append(",fsetoffqty");
        sBuilder.append(",fsetoffverid");
        sBuilder.append(",funitid");
        sBuilder.append(",frowno");
        sBuilder.append(",fforecastqty");
        sBuilder.append(",fremainqty");
        sBuilder.append(",fepddate");
        sBuilder.append(",fsaleorg");
        sBuilder.append(",frpddate");
        sBuilder.append(",foutstockqty");
        sBuilder.append(",forderremainqty");
        sBuilder.append(",fbilltype");
        sBuilder.append(",fsendgoodsdate");
        sBuilder.append(",ftoolid");
        sBuilder.append(",fsetid");
        sBuilder.append(",forderstatus");
        sBuilder.append(",fplanid");
        sBuilder.append(",fplanentryid");
        sBuilder.append(",fkqdate");
        sBuilder.append(",fexecqty");
        sBuilder.append(",fmanufactureid");
        sBuilder.append(",fsrcmaterialid");
        sBuilder.append(",fhwremainqty");
        sBuilder.append(",fsalremainqty");
        sBuilder.append(",fisqtysetoff");
        sBuilder.append(",fmodifytime");
        sBuilder.append(",ftrackid");
        sBuilder.append(",fconfigid");
        sBuilder.append(",fprojectid");
        sBuilder.append(",fplanscopeid");
        sBuilder.append(",fauxpropertyid");
        sBuilder.append(",fproconfigid");
        sBuilder.append(",fproprojectid");
        sBuilder.append(",fproplanscopeid");
        sBuilder.append(",fproauxpropertyid");
        sBuilder.append(",fdemandoffset");
        sBuilder.append(",freqmanufactureid");
        sBuilder.append(",fsetofflogid");
        for (SetoffFieldSet fieldSet : fieldSetList) {
            sBuilder.append(String.format(",%s", fieldSet.getTargetDbKey()));
        }
        sBuilder.append(")");
        sBuilder.append("select ");
        sBuilder.append("fid");
        sBuilder.append(",fbillno");
        sBuilder.append(",fbillstatus");
        sBuilder.append(",fcreatorid");
        sBuilder.append(",fcreatetime");
        sBuilder.append(",forgid");
        sBuilder.append(",fsno");
        sBuilder.append(",fbillid");
        sBuilder.append(",fbillentryid");
        sBuilder.append(",fmaterialid");
        sBuilder.append(",fokdate");
        sBuilder.append(",ffinishdate");
        sBuilder.append(",ffordate");
        sBuilder.append(",fsetoffdate");
        sBuilder.append(",fqty");
        sBuilder.append(",fsetoffqty");
        sBuilder.append(",fsetoffverid");
        sBuilder.append(",funitid");
        sBuilder.append(",frowno");
        sBuilder.append(",fforecastqty");
        sBuilder.append(",fremainqty");
        sBuilder.append(",fepddate");
        sBuilder.append(",fsaleorg");
        sBuilder.append(",frpddate");
        sBuilder.append(",foutstockqty");
        sBuilder.append(",forderremainqty");
        sBuilder.append(",fbilltype");
        sBuilder.append(",fsendgoodsdate");
        sBuilder.append(",ftoolid");
        sBuilder.append(",fsetid");
        sBuilder.append(",forderstatus");
        sBuilder.append(",fplanid");
        sBuilder.append(",fplanentryid");
        sBuilder.append(",fkqdate");
        sBuilder.append(",fexecqty");
        sBuilder.append(",fmanufactureid");
        sBuilder.append(",fsrcmaterialid");
        sBuilder.append(",fhwremainqty");
        sBuilder.append(",fsalremainqty");
        sBuilder.append(",fisqtysetoff");
        // This second fcreatetime sits at the position of fmodifytime in the insert list, so each
        // backup row's modify time is the source row's create time.
        sBuilder.append(",fcreatetime");
        sBuilder.append(",ftrackid");
        sBuilder.append(",fconfigid");
        sBuilder.append(",fprojectid");
        sBuilder.append(",fplanscopeid");
        sBuilder.append(",fauxpropertyid");
        sBuilder.append(",fproconfigid");
        sBuilder.append(",fproprojectid");
        sBuilder.append(",fproplanscopeid");
        sBuilder.append(",fproauxpropertyid");
        sBuilder.append(",fdemandoffset");
        sBuilder.append(",freqmanufactureid");
        // This placeholder fills fsetofflogid with logid. Parameters bind in text order, so logid
        // comes before the fsetid value of the where clause.
        sBuilder.append(",?");
        for (SetoffFieldSet fieldSet : fieldSetList) {
            sBuilder.append(String.format(",%s", fieldSet.getTargetDbKey()));
        }
        sBuilder.append(" from t_mds_fnreport where fsetid=?;");
        // Runs as a single INSERT ... SELECT on the scm route, so rows are copied inside the
        // database without being read into memory.
        DB.execute(DBRoute.of("scm"), sBuilder.toString(),new Object[] { logid, setoffsetid });        
        return res;
    }
    
    
    /**
     * 保存预测冲减记录
     * @param lstitem 保存数据
     */
    public static void  SaveFNREPORT(List<FNSetOffList> lstitem)
    {
        //保存创建人、创建组织,就不更新对应的修改人以及修改组织id
        Long uid= Long.valueOf(RequestContext.get().getUserId());
        // Creator and org come from the current request and are the same for every row, while
        // create time comes from each item.
        Long oid= RequestContext.get().getOrgId();      
        //对应的字段名称
        List<String> fieldlst=new ArrayList<>(51);
        fieldlst.add("fid");
        fieldlst.add("fbillno");         
        fieldlst.add("fbillstatus");
        fieldlst.add("fcreatorid");
        fieldlst.add("fcreatetime");
        fieldlst.add("forgid");
        fieldlst.add("fsno");//销售订单编号
        fieldlst.add("fbillid");//销售订单id
        fieldlst.add("fbillentryid");//销售订单子表id
        fieldlst.add("fmaterialid");//物料id
        fieldlst.add("fokdate");//齐套时间
        fieldlst.add("ffinishdate");//完工时间
        fieldlst.add("ffordate");//订单交货时间        
        fieldlst.add("fsetoffdate");//冲减日期
        fieldlst.add("fqty");//产品数量
        fieldlst.add("fsetoffqty");//预测冲减数量
        fieldlst.add("fsetoffverid");//预测冲减版本
        fieldlst.add("funitid");//计量单位id
        fieldlst.add("frowno");//销售订单行号
        fieldlst.add("fforecastqty");//需求预测数量
        fieldlst.add("fremainqty");//剩余未冲减预测量(预测)
        fieldlst.add("fepddate");//要求交货日期(中间表)
        fieldlst.add("fsaleorg");//销售组织id
        fieldlst.add("frpddate");//承诺完工日期(中间表)
        fieldlst.add("foutstockqty");//已发货数量
        fieldlst.add("forderremainqty");//剩余未发货数量（销售合同）  
        fieldlst.add("fbilltype");//单据类型
        fieldlst.add("fsendgoodsdate");//要求发货日期（中间表）
        fieldlst.add("ftoolid");//预测冲减id
        fieldlst.add("fsetid");//预测冲减配置id
        fieldlst.add("forderstatus");//销售合同状态
        fieldlst.add("fplanid");
        fieldlst.add("fplanentryid");//计划单行号
        fieldlst.add("fkqdate");//开工时间
        fieldlst.add("fexecqty");//执行数量
        fieldlst.add("fmanufactureid");//生产策略id
        fieldlst.add("fsrcmaterialid");//来源物料id
        fieldlst.add("fhwremainqty");//剩余未发货数量（甘特图）
        fieldlst.add("fsalremainqty");//剩余未交数量（后台）
        fieldlst.add("fisqtysetoff");//是否已经进行了数量扣减
            
        fieldlst.add("ftrackid");//跟踪号档案
        fieldlst.add("fconfigid");//配置档案id
        fieldlst.add("fprojectid");//项目id
        fieldlst.add("fplanscopeid");//规划范围id
        fieldlst.add("fauxpropertyid");//辅助属性
        fieldlst.add("fproconfigid");//生产配置档案id
        fieldlst.add("fproprojectid");//生产项目id
        fieldlst.add("fproplanscopeid");//生产规划范围id
        fieldlst.add("fproauxpropertyid");//生产辅助属性
        fieldlst.add("fdemandoffset");//冲减方式id
        fieldlst.add("freqmanufactureid");//需方生产策略id
        
        //获取冲减字段设置的数据库字段集合
        if (!lstitem.isEmpty()) {
            // Extra field-set column names are taken from the first item only. Values are appended
            // by position into an array sized to fieldlst, so every item must carry the same
            // tuples in the same order.
            FNSetOffList item = lstitem.get(0);
            List<Tuple<String, Object>> fieldSetValueList = item.getFieldSetValueList();
            for (Tuple<String, Object> tuple : fieldSetValueList) {
                fieldlst.add(tuple.item1);
            }
        }
        ORM orm = ORM.create();
        List<Object[]> addParamsList = new ArrayList<>(10001);
      // Reserves one mds_fnreport id per item up front and hands them out in list order. An empty
      // list reserves none and inserts nothing.
      long[] genLongIds = orm.genLongIds("mds_fnreport", lstitem.size());
      int idIndex = 0;
        for(FNSetOffList soff:lstitem)
        {
            int paramIndex = 0;
            Object[] param = new Object[fieldlst.size()];
            param[paramIndex++] = genLongIds[idIndex];
            idIndex++;
            param[paramIndex++] = soff.getForderno();
            param[paramIndex++] = "C";
            param[paramIndex++] = uid;
            param[paramIndex++] = soff.getFcreatetime();
          param[paramIndex++] = oid;
            // fsno receives the same order number already written to fbillno.
            param[paramIndex++] = soff.getForderno();
            param[paramIndex++] = soff.getForderid();
            param[paramIndex++] = soff.getForderentryid();
            param[paramIndex++] = soff.getFmaterialid();
            param[paramIndex++] = soff.getFokdate();
            param[paramIndex++] = soff.getFfinishdate();  
          param[paramIndex++] = soff.getFfordate();
            param[paramIndex++] = soff.getFsetoffdate();
            param[paramIndex++] = soff.getFqty();
            param[paramIndex++] = soff.getFsetoffqty();
            param[paramIndex++] = soff.getFsetoffverid();
            param[paramIndex++] = soff.getFunitid();
            param[paramIndex++] = soff.getFrowno();
            param[paramIndex++] = soff.getFforecastqty();
            param[paramIndex++] = soff.getFremainqty();
            param[paramIndex++] = soff.getFepddate();
            param[paramIndex++] = soff.getFsaleorg();
            param[paramIndex++] = soff.getFrpddate();  
            param[paramIndex++] = soff.getFoutstockqty();  
            // The remaining undelivered quantity is derived, not read: fqty 100 with foutstockqty
            // 30 stores 70. A null in either quantity throws NullPointerException.
            param[paramIndex++] = soff.getFqty().subtract(soff.getFoutstockqty());
            param[paramIndex++] = soff.getFbilltype();
            param[paramIndex++] = soff.getFsendgoodsdate();
            param[paramIndex++] = soff.getFtoolid();
            param[paramIndex++] = soff.getFsetid(); 
            param[paramIndex++] = soff.getForderstatus(); 
            param[paramIndex++] = soff.getFplanid(); 
            param[paramIndex++] = soff.getFplanentryid(); 
            param[paramIndex++] = soff.getFkqdate(); 
            param[paramIndex++] = soff.getFexecqty(); 
            param[paramIndex++] = soff.getFmanufactureid(); 
            param[paramIndex++] = soff.getFsrcmaterialid(); 
            param[paramIndex++] = soff.getFhwremainqty(); 
            param[paramIndex++] = soff.getFsalremainqty(); 
            param[paramIndex++] = soff.getFisqtysetoff(); 

            param[paramIndex++] = soff.getFtrackid();
            param[paramIndex++] = soff.getFconfigid();                
            param[paramIndex++] = soff.getFprojectid();
            param[paramIndex++] = soff.getFplanscopeid();
            param[paramIndex++] = soff.getFauxpropertyid();
            param[paramIndex++] = soff.getFproconfigid();
            param[paramIndex++] = soff.getFproprojectid();
            param[paramIndex++] = soff.getFproplanscopeid();
            param[paramIndex++] = soff.getFproauxpropertyid();
            param[paramIndex++] = soff.getFdemandoffset();
            param[paramIndex++] = soff.getFreqmanufactureid();
            
            //添加冲减字段设置的字段值
            List<Tuple<String, Object>> fieldSetValueList = soff.getFieldSetValueList();
            for (Tuple<String, Object> tuple : fieldSetValueList) {
                param[paramIndex++] = tuple.item2;
            }
            addParamsList.add(param);
            // 超过10000条批量插入一次
            if (addParamsList.size() > 10000) {
                BatchInsertTable("t_mds_fnreport", fieldlst, addParamsList, "SCM");
                addParamsList.clear();
            } 
        }
        // Writes whatever is left after the loop. The route "SCM" is passed as given to
        // BatchInsertTable.
        if (!addParamsList.isEmpty()) {
            BatchInsertTable("t_mds_fnreport", fieldlst, addParamsList, "SCM");
        }      
    }
    
    /**
     * 获取需方与供方分录中制造策略控制的物料
     * @param setoffset 预测冲减配置
     * @param erpDateid 快照方案id
     * @return Key:分录id Value:物料id集合
     */
    public static Map<Long,Set<Long>> getPolicymatidlst(DynamicObject setoffset,Long erpDateid)
    {
        // Need-side entries (entryentitys) and supply-side entries (entryentityg) are handled the
        // same way and write into this one map keyed by entry id. Entries with no strategy get no
        // key at all.
        Map<Long,Set<Long>> res=new HashMap<>();
        List<Long> polids=new ArrayList<>();
        try {
            DynamicObjectCollection sentrys= setoffset.getDynamicObjectCollection("entryentitys");
            for(DynamicObject sitem:sentrys)
            {
                Set<Long> idSet=new HashSet<>();
                DynamicObjectCollection zzobjs= sitem.getDynamicObjectCollection("manustrategy");
                polids=new ArrayList<>();
                if(zzobjs.isEmpty())
                {
                    continue;
                }
                for(DynamicObject item:zzobjs) {
                    // polids is reset for each entry, so an entry's filter holds only its own
                    // strategy ids.
                    polids.add((Long) item.get("fbasedataid_id"));
                }
                if(polids.isEmpty())
                {
                    continue;
                }
          //获取生产策略控制的物料。
                QFilter qfilter=new QFilter("manustrategy","in",polids);
                qfilter.and(new QFilter("status","=", "C"));
                qfilter.and(new QFilter("enable","=", "1"));
                //物料列表的获取
                if(erpDateid>0)
                {
                    try (DataSet coll = loadCacheDatas(erpDateid, "bd_materialinventoryinfo", "masterid",new QFilter[] {qfilter})) {
                        if (coll != null) {
                            while (coll.hasNext()) {
                                Row srcData = coll.next();
                                idSet.add(srcData.getLong("masterid"));
                            }
                            res.put(sitem.getLong("id"), idSet);
                            continue;
                        }
                    }   catch (Exception e) {
                        // A snapshot failure is rethrown here, then caught by the outer handler,
                        // logged and wrapped again with the need-side message. This stops
                        // processing of all remaining entries.
                        throw new KDBizException(e.getMessage());
                    }
                }
                DynamicObjectCollection hasmatlst=QueryServiceHelper.query("bd_materialinventoryinfo", "masterid",new QFilter[] {qfilter});
                for(DynamicObject obj:hasmatlst)
                {
                    idSet.add(obj.getLong("masterid"));
                }
                res.put(sitem.getLong("id"), idSet);
            }       
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取需方制造策略失败，失败原因：%s。", "SetOffCommonUtil_8", "mmc-mds-common", new Object[0]),e.getMessage() ));
        }
        polids=new ArrayList<>();
        //供方的生产策略的获取
        try {        
            // The supply side mirrors the need side but reads strategies from manustrategysup, and
            // its failures carry the supply-side message.
            DynamicObjectCollection gentrys= setoffset.getDynamicObjectCollection("entryentityg");
            for(DynamicObject sitem:gentrys)
            {
                Set<Long> idSet=new HashSet<>();
                DynamicObjectCollection zzobjs= sitem.getDynamicObjectCollection("manustrategysup");
                polids=new ArrayList<>();
                if(zzobjs.isEmpty())
                {
                    continue;
                }
                for(DynamicObject item:zzobjs) {
                    polids.add((Long) item.get("fbasedataid_id"));
                }
                if(polids.isEmpty())
                {
                    continue;
                }
          //获取生产策略控制的物料。
                QFilter qfilter=new QFilter("manustrategy","in",polids);
                qfilter.and(new QFilter("status","=", "C"));
                qfilter.and(new QFilter("enable","=", "1"));
                //物料列表的获取
                if(erpDateid>0)
                {
                    try (DataSet coll = loadCacheDatas(erpDateid, "bd_materialinventoryinfo", "masterid",new QFilter[] {qfilter})) {
                        if (coll != null) {
                            while (coll.hasNext()) {
                                Row srcData = coll.next();
                                idSet.add(srcData.getLong("masterid"));
                            }
                            res.put(sitem.getLong("id"), idSet);
                            continue;
                        }
                    }   catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
                DynamicObjectCollection hasmatlst=QueryServiceHelper.query("bd_materialinventoryinfo", "masterid",new QFilter[] {qfilter});
                for(DynamicObject obj:hasmatlst)
                {
                    idSet.add(obj.getLong("masterid"));
                }
                res.put(sitem.getLong("id"), idSet);
            }            
        }catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取供方制造策略失败，原因：%s", "SetOffCommonUtil_9", "mmc-mds-common", new Object[0]),e.getMessage()));
        }
        return res;
    }
    
    /**
     * 将CachedDataSet转换为DataSet
     * @param cds 缓存的数据集
     * @return DataSet
     */
    public static DataSet wrap(CachedDataSet cds) {
        // Copies every row of the cached set into a new in-memory DataSet with the same row
        // metadata. A null input gives a null result.
        if (cds == null) {
            return null;
        }
        DataSetBuilder builder = Algo.create(SetOffCommonUtil.class.getName())
                .createDataSetBuilder(cds.getRowMeta());
        // Iterates the full range from row 0 to getRowCount(), so the whole cached set is
        // materialised at once.
        Iterator<Row> rowIter = cds.iterator(0, cds.getRowCount());
        while (rowIter.hasNext()) {
            builder.append(rowIter.next());
        }
        return builder.build();
    }
    
    /**
     * 获取单据的数据集合
     * @param snapshotschemeid 快照方案id
     * @param etStr 单据标识
     * @param selectFields 字段名称
     * @param filters 过滤条件
     * @return
     */    
    public static DataSet  loadCacheDatas(Long snapshotschemeid,String etStr
            , String selectFields,QFilter[] filters)
    {        
        //忽略快照
        if (snapshotschemeid.compareTo(Long.valueOf(999L)) == 0) {
            // getPolicymatidlst, getProductSub and getProductSub2 treat this null as a signal to
            // run their own live query.
            return null;
        }
        //直接查询当前单据数据
        if (snapshotschemeid.compareTo(Long.valueOf(888L)) == 0) {
            // 888 reads current data directly as a DataSet through queryDataSet, with no ordering.
            return QueryServiceHelper.queryDataSet("", etStr, selectFields, filters, null);
        }
        //当前快照时间点查询
        if (snapshotschemeid==null || snapshotschemeid.longValue()==0) {
            // A zero id also returns null, which sends callers to their live-query fallback.
            return null;
        }
        MMCSnapDataVisitor mspvisitor = new MMCSnapDataVisitor();
        // Any other id reads the entity as of that snapshot scheme through MMCSnapDataVisitor.
        return mspvisitor.localFastDataVisit(snapshotschemeid, 0L , etStr,selectFields,filters, "");
    }    
    
    /**
     * 获取配置有效的时间。
     * @param rDate 
     * @return
     */
    public static  Date getConfigDate(Date rDate)
    {
        // Returns the later of today at midnight and rDate. A future rDate is returned unchanged,
        // while a past rDate or null gives today at 00:00.
        SimpleDateFormat   sdf   =   new SimpleDateFormat("yyyy-MM-dd");
        String   s   =   sdf.format(new Date());
        Date res=null;
        try {
            res=   sdf.parse(s);
        } catch (Exception e) {
           logger.warn(e);
        }
        if(res==null)
        {
            // If round-tripping today through the formatter fails, the current moment, time of day
            // included, is used instead.
            res=new Date();
        }
        if(rDate==null)
        {
            return res;
        }
        if(rDate.compareTo(res)>0)
        {
            res=rDate;
        }
        return res;
    }
    
    /**
     * 获取销售订单下游指定出库单中日期最新的一张
     * @param saleorderid 销售订单id
     * @param billentity 销售出库表名
     * @param selfield 需要查询的字段
     * @param datekey 判断最大的key
     * @return
     */
    public static DynamicObject getSaleOutobject(Long saleorderid,String billentity,String selfield,String datekey)
    {
        DynamicObject saleout=null;        
        try {
            // Finds all bills generated from the sales order through business-flow links, grouped
            // by target entity key.
            Map<String,HashSet<Long>>  map=getTargetBillsByObj("sm_salorder", saleorderid);
            Iterator<Map.Entry<String, HashSet<Long>>> entryIts=map.entrySet().iterator();
            while(entryIts.hasNext())
            {
                Map.Entry<String, HashSet<Long>> entry = entryIts.next();
                String key=entry.getKey();
                if(billentity.equals(key))//获取容器对应的出库单的信息。
                {
                    HashSet<Long> idSet=entry.getValue();
                    QFilter qsfilter  = new QFilter("id", "in", idSet);                    
                    DynamicObjectCollection saleOutColl=QueryServiceHelper.query(billentity, selfield, new QFilter[] {qsfilter});
                    if(saleOutColl.isEmpty())
                    {
                        continue;
                    }
                    // Among downstream bills of the requested entity, keeps the one with the
                    // greatest datekey value. On ties, the first row returned stays.
                    saleout= saleOutColl.get(0);
                    Iterator<DynamicObject>   saleOutIts=saleOutColl.iterator();
                    while(saleOutIts.hasNext())
                    {
                        DynamicObject sales=saleOutIts.next();
                        if(sales.getDate(datekey).compareTo(saleout.getDate(datekey))>0)
                        {
                            saleout=sales;
                        }
                    }                                        
                }
            }     
        } catch (Exception e) {
           // Any exception, including a null datekey value, is logged, and whatever was found so
           // far is returned, possibly null. Having no downstream bill of that entity also gives
           // null.
           logger.warn(e);
        }        
        return saleout;
    }
    
    
    /**
     * 获取最新的销售出库单的数据
     * @param saleorderid 源订单id
     * @return 出库单数据
     */
    public static DynamicObject getSaleOutobject(Long saleorderid)
    {        
        // Shortcut for sales-out bills (im_saloutbill), ranked by biztime and returning only id
        // and biztime.
        return getSaleOutobject(saleorderid,"im_saloutbill","id,biztime","biztime");         
    }
    /**
     * 根据源头生成的单据
     * @param entityNumber 实体名称
     * @param objid 表单
     * @return
     */
    public static Map<String,HashSet<Long>> getTargetBillsByObj(String entityNumber,Long objid)
    {
        BusinessFlowDataService service = new BusinessFlowDataService();        
        Long[] ids={objid};
        // Wraps the single id in an array and returns the entity-key-to-ids map exactly as the
        // flow service reports it.
        Map<String,HashSet<Long>>  map=service.findTargetBills(entityNumber,ids);
        return map;
    }
    
    /**
     * 从数据库中获取对应的物料id集合.
     * 
     * @param tablename : 表名称
     * @param fieldname 获取对应列的数据
     * @param dbroute 对应的数据库路由
     * @return List<Long> 移除重复数据的
     */
    public static  List<Long> getTableMatidlst(String tablename,String fieldname,String dbroute) {
        StringBuilder sqlsb = new StringBuilder();
        // Builds "select distinct <field> from <table>;" from the arguments as given. distinct
        // removes repeated values, and each value is read as a long.
        sqlsb.append("select distinct "); 
        sqlsb.append(fieldname);
        sqlsb.append(" from ");
        sqlsb.append(tablename);
        sqlsb.append(';');
        List<Long> idList=new ArrayList<>(10000);
        try {
             idList=DB.query(DBRoute.of(dbroute),sqlsb.toString(), rs -> {
                        List<Long> ret = new LinkedList<Long>();
                        while (rs.next()) {                            
                            ret.add(rs.getLong(1));
                        }
                        return ret;
                    });
                return idList;
        } catch (Exception e) {            
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("查询单据物料失败，失败原因：%s。", "SetOffCommonUtil_10", "mmc-mds-common", new Object[0]), e.getMessage()));
        }        
    }
    

    
    
    public static void updateTaskid(Long billid,String taskid)
    {
        // Stores the scheduler task id in FJOBID of the log row identified by billid.
        DB.update(DBRoute.of("scm"), "update t_mds_setofflog set FJOBID=? where fid=?",
                new Object[] { taskid,billid });
    }
    
    /**
     * 获取当前的运行状态
     * @param setoffLogId 预测冲减表id
     * @return
     */
    public static boolean getTaskIsWork(Long setoffLogId)
    {
        DLock.getLockInfo("");
        // True only when FEXECSTAT is "B", the state CreateSetoffLog writes. "C" from stoptask,
        // any other value, or a missing row gives false.
        return DB.query(DBRoute.of("scm"), "select FEXECSTAT from t_mds_setofflog where fid=?",
                    new Object[] {setoffLogId  },
                    rs -> {
                        if (rs.next()) {
                            if("B".equals(rs.getString(1)))
                            {
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                        return false;
                    });
    }

    /**
     * 获取成品的父子项产品struture
     * @param mrpid:快照id
     * @return 
     * key:成品 value:对应用到的子项产品Struture
     */
    public static Map<Long,List<Long>> getProductSub(Long mrpid)
    {
        // Builds a map from material item to the distinct materielpbom ids over MBOM
        // product-family rows. Rows (A,P1), (A,P2), (A,P1) give {A: [P1, P2]}.
        String selstring="materielitem,materielpbom";
        QFilter qFilter1=new QFilter("bomtype","=","MBOM");
        QFilter[] qfs={qFilter1};
        Map<Long,List<Long>> proMap=new HashMap<>();
        // A positive mrpid reads the snapshot. If loadCacheDatas gives null, the live query below
        // runs instead, and snapshot errors become KDBizException.
        if(mrpid>0)
        {        
            try (DataSet coll =loadCacheDatas(mrpid,"mds_productfamily",
                    selstring,qfs)) 
            {
                if (coll != null) {
                    while (coll.hasNext()) {
                        Row srcData = coll.next();
                        Long cid= srcData.getLong("materielitem");
                        Long pid=srcData.getLong("materielpbom");
                        if(proMap.containsKey(cid))//保存物料bom-物料清单
                        {
                            List<Long> list=proMap.get(cid);
                            // contains on the list keeps each value list free of duplicates, at
                            // the cost of a linear scan per row.
                            if(!list.contains(pid))
                            {
                               list.add(pid);
                            }
                        }
                        else//不存在时新建对应的列表
                        {
                            List<Long> list2=new ArrayList<>();
                            list2.add(pid);
                            proMap.put(cid,list2);
                        }
                    }
                    return proMap;
                }
            }   catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        //未取到快照数据时直接查询产品族
        DynamicObjectCollection proItem=QueryServiceHelper.query("mds_productfamily", selstring, qfs);        
        for(DynamicObject item:proItem)
        {
            Long cid= item.getLong("materielitem");
            Long pid=item.getLong("materielpbom");
            if(proMap.containsKey(cid))//保存物料bom-物料清单
            {
                List<Long> list=proMap.get(cid);
                if(!list.contains(pid))
                {
                   list.add(pid);
                }
            }
            else//不存在时新建对应的列表
            {
                List<Long> list2=new ArrayList<>();
                list2.add(pid);
                proMap.put(cid,list2);
            }
        }
        return proMap;
    }
    
    
    /**
     * 获取子项的父子项产品Struture 
     * @param mrpid:快照id
     * @return
     * Key:子项产品Struture，value: 成品集合
     */
    public static Map<Long,List<Long>> getProductSub2(Long mrpid)
    {
        // Inverse of getProductSub: keys are materielpbom ids and values the distinct materielitem
        // ids that use them. Rows (A,P1), (B,P1) give {P1: [A, B]}. The same snapshot-then-live
        // fallback applies.
        String selstring="materielitem,materielpbom";
        QFilter qFilter1=new QFilter("bomtype","=","MBOM");
        QFilter[] qfs={qFilter1};
        Map<Long,List<Long>> proMap=new HashMap<>();
        if(mrpid>0)
        {
            try (DataSet coll = loadCacheDatas(mrpid, "mds_productfamily", selstring,qfs))
            {
                if (coll != null) {
                    while (coll.hasNext()) {
                        Row srcData = coll.next();
                        Long pid= srcData.getLong("materielitem");
                        Long cid=srcData.getLong("materielpbom");
                        if(proMap.containsKey(cid))//保存物料bom-物料清单
                        {
                            List<Long> list=proMap.get(cid);
                            if(!list.contains(pid))
                            {
                               list.add(pid);
                            }
                        }
                        else //不存在时新建对应的列表
                        {
                            List<Long> list2=new ArrayList<>();
                            list2.add(pid);
                            proMap.put(cid,list2);//子项产品Struture-成品集合
                        }
                    }
                    return proMap;
                }
            }   catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        //未取到快照数据时直接查询产品族
        DynamicObjectCollection proItem=QueryServiceHelper.query("mds_productfamily", selstring, qfs);        
        for(DynamicObject item:proItem)
        {
            Long pid= item.getLong("materielitem");
            Long cid=item.getLong("materielpbom");
            if(proMap.containsKey(cid))//保存物料bom-物料清单
            {
                List<Long> list=proMap.get(cid);
                if(!list.contains(pid))
                {
                   list.add(pid);
                }
            }
            else//不存在时新建对应的列表
            {
                List<Long> list2=new ArrayList<>();
                list2.add(pid);
                proMap.put(cid,list2);
            }
        }
        return proMap;
    }
    
    /**
     * 预测与实际的数据如果存在（+,-,*,/）则返回临时字段名
     * @param exestr 执行表达式
     * @param dfield 字段名
     * @return
     */
    public static  String  getExecfiledName(String exestr,String  dfield)
    {        
        // Any arithmetic sign marks the expression as computed. With dfield "f1", "qty" stays
        // "qty" while "qty-outqty" becomes "tmpexef1". A minus inside a name also counts.
        if(exestr.indexOf('+')<0  &&exestr.indexOf('-')<0  &&exestr.indexOf('*')<0
      &&exestr.indexOf('/')<0 )
        {            
            return exestr;
        }
        StringBuilder sBuilder =new StringBuilder();
        sBuilder.append("tmpexe");
        sBuilder.append(dfield);
        return sBuilder.toString();       
    }
    
    /**
     * 获取需求计划表中的物料。以及取数中的物料
     * @param setoffset 预测冲减配置表
     * @param manumasterids 生产策略对应的物料
     * @return
     * Key:三个字段（被syntax（@@@）隔开）：
     * {1}取数对应的KEY
     * {2}取数对应的Field
     * {3}总表的物料与取数物料的交集数据。
     * 此数据按照物料的下标进行索引。
     */
    public static Map<String,Set<Long>> getsetAllMatid(DynamicObject setoffset,Map<Long,Set<Long>> manumasterids)
    {
        Map<String,Set<Long>> maplst=new HashMap<>(20);
        try {
            // For each need-side and supply-side entry, combines the entry's data-fetch scheme
            // with its strategy-filtered materials from getPolicymatidlst.
            DynamicObjectCollection sentrys= setoffset.getDynamicObjectCollection("entryentitys");
            for(DynamicObject sitem:sentrys)
            {
                if( sitem.getDynamicObject("salesetid")==null)
                {
                    // An entry without a scheme aborts the whole call, and the outer catch logs
                    // and rewraps the message.
                    throw new KDBizException(ResManager.loadKDString("“预测冲减定义”中“需方取数”为空，请检查冲减定义", "SetOffCommonUtil_3", "mmc-mds-common", new Object[0]));
                }
                Long billFieldId=sitem.getDynamicObject("salesetid").getLong("id");//取数方案的id
                Set<Long> resset=new HashSet<>(10000);
                if(manumasterids!=null) {
                    // The lookup returns null for an entry that had no strategy.
                    // getTransferMatItem then stores the unfiltered material set for that scheme.
                    resset=manumasterids.get(sitem.getLong("id"));
                }
                // putAll means that when two entries produce the same source-bill@@@field key,
                // only the later entry's set survives.
                maplst.putAll(getTransferMatItem(billFieldId, resset));
            }
            DynamicObjectCollection sentryg= setoffset.getDynamicObjectCollection("entryentityg");
            for(DynamicObject gitem:sentryg)
            {
                if(gitem.getDynamicObject("providersetid")==null)
                {
                    throw new KDBizException(ResManager.loadKDString("“预测冲减定义”中“供方取数”为空，请检查冲减定义", "SetOffCommonUtil_12", "mmc-mds-common", new Object[0]));
                }
                Long billFieldId=gitem.getDynamicObject("providersetid").getLong("id");
                Set<Long> resgset=new HashSet<>(10000);
                if(manumasterids!=null) {
                    resgset=manumasterids.get(gitem.getLong("id"));
                }
                maplst.putAll(getTransferMatItem(billFieldId, resgset));
            }
            return maplst;
        }catch (Exception e) {
            logger.warn(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }
    
    /**
     * 根据字段配置关系，根据字段关系，获取对应的物料id的Set
     * @param billFieldId 规则字段id
     * @param manumasterids 指定物料id的Set
     * @return
     * Key:
     * {1}取数对应的KEY
     * {2}取数对应的Field
     * {3}总表的物料与取数物料的交集数据作为Value,
     */
    public static Map<String,Set<Long>> getTransferMatItem(Long billFieldId,Set<Long> manumasterids)
    {
        Map<String,Set<Long>> maplst=new HashMap<>(20);
        QFilter qfiltersor=new QFilter("id","=",billFieldId);
        // Resolves the scheme to its field-transfer record, then reads that record's mapping rows.
        // A missing scheme or an empty mapping throws.
        DynamicObject sourfield=QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt","id,billfieldtransfer", new QFilter[] {qfiltersor});
        if(sourfield==null)
        {
            throw new KDBizException(ResManager.loadKDString("数据源配置取数失败。", "SetOffCommonUtil_4", "mmc-mds-common", new Object[0]));
        }
        QFilter qfilter= new QFilter("id","=",sourfield.getLong("billfieldtransfer"));        
        DynamicObjectCollection   billfieldentry=QueryServiceHelper.query("mrp_billfieldtransfer", String.join(",", getTransferSelectors()),new QFilter[] {qfilter});
        if (billfieldentry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射取数失败。", "SetOffCommonUtil_5", "mmc-mds-common", new Object[0]));
        }        
        boolean hasmat=false;
        for (DynamicObject fieldEntry : billfieldentry) {
            //判断是取哪个表的物料字段
            String contype=fieldEntry.getString("entryentity.converttype");
            // Only the first mapping row whose destination flag is "materiel" is used. Its source
            // bill id and material field form the key "<srcbill id>@@@<field>", so the map holds
            // at most one entry.
            if(!"materiel".equals(fieldEntry.getString("entryentity.destfieldflag")))
            {
                continue;
            }
            hasmat=true;
            String matfield="";
            String  Entitykey=fieldEntry.getString("srcbill.id");               
            // converttype "0" takes the plain source field. Any other value takes the calculation
            // expression text as the field.
            if("0".equals(contype))//引用的标识是：0
            {
                matfield=fieldEntry.getString("entryentity.sourcefieldflag");//从该字段中取物料
            }
            else 
            {
                matfield=fieldEntry.getString("entryentity.calculateexc");
            }
            StringBuilder skey=new StringBuilder();
            skey.append(Entitykey);
            skey.append("@@@");
            skey.append(matfield);
            //根据取数的物料进行重新确定值
            Set<Long>  entityMatidlst=new HashSet<>();
            Set<Long> res=getEntityMatidlst(Entitykey, matfield);
            // With a filter set, the stored value is the intersection: filter {1,2,3} and entity
            // materials {2,3,4} give {2,3}. With null, the entity's full set is stored.
            if(manumasterids!=null)
            {
                for(Long matid:manumasterids)
                {
                    if(res.contains(matid))
                    {
                        entityMatidlst.add(matid);
                    }
                }
                maplst.put(skey.toString(), entityMatidlst);
            }
            else
            {
                maplst.put(skey.toString(), res);
            }
            break;//只取出一个物料的字段就返回，就可以跳出。
        }   
        if(!hasmat)
        {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置物料字段的映射信息。", "SetOffCommonUtil_6", "mmc-mds-common", new Object[0]));
        }
        return maplst;
    }
    /**
     * 获取对应的字段
     * @return  以逗号连接的字段
     */
    private static String getTransferSelectors() {
        // HashSet order is arbitrary, which is harmless because the fields are read back by name.
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");
        return String.join(",", selectors);
    }
    
    /**
     * 获取指定表与物料字段上的物料集合。
     * @param Entitykey 表名
     * @param Matfield 物料字段名称
     * @return  结果集（不重复）
     */
    public static  Set<Long> getEntityMatidlst(String Entitykey,String Matfield)
    {
        // Reads the field from every row of the entity with no filter. Values go into a set, so
        // repeats collapse, and each row is read back by the same string that was selected.
        Set<Long>  matidlst=new HashSet<>(10000);
        try {
            try(DataSet dSet = QueryServiceHelper.queryDataSet("getEntityMatid", 
                    Entitykey, Matfield, null, null)){
                while (dSet.hasNext()) {
                    Row row = dSet.next();                    
                    matidlst.add(row.getLong(Matfield));      
                 }
             }            
         }catch (Exception e) {
             // Any query failure becomes a KDBizException carrying the cause's message.
             throw new KDBizException(String.format(ResManager.loadKDString("查询物料失败%s", "SetOffCommonUtil_11", "mmc-mds-common", new Object[0]), e.getMessage()));
         }
         return matidlst;
    }
    
    /**
     * 关闭对应主键的锁
     * @param objid 主键 
     * @param entityname 实体名
     */
    public static void closelock(Long objid,String entityname)
    { 
        // Releases the "modify" mutex for this entity and id. Pass the same pair that getlock
        // acquired.
        MutexHelper.release(entityname, "modify", String.valueOf(objid));
    }
    
    /**
     * 加锁
     * @param objid
     * @param entityname
     */
    public static boolean getlock(Long objid,String entityname)
    {        
        // Requests a strict "modify" mutex on entity and id and returns whether it was granted. A
        // caller that gets true should later call closelock with the same arguments.
        MutexLockInfo info = new MutexLockInfo();
        info.setOperationKey("modify");
        info.setEntityNumber(entityname);
        info.setDataObjId(String.valueOf(objid));
        info.setStrict(true);
        StringBuilder msg=new StringBuilder();
        return MutexHelper.require(info, msg);
    }
    
    
    /**
     * 根据跟踪号获取生产策略以及生产策略策略对应的冲减方式
     * @param trackids
     * @return
     */
    public static Map<Long,MatinvInfo>  getManustrategybyTrackid(Set<Long> trackids)
    {        
        // Performs two lookups: track numbers to their manufacturing strategy, then each strategy
        // to its demandoffset. The demandoffset is written into every MatinvInfo that shares the
        // strategy id.
        Map<Long,MatinvInfo>  res=new HashMap<>(100);
        QFilter qFilter = new QFilter("id", "in",trackids);
        //获取对应的跟踪号档案
        DynamicObjectCollection  query= QueryServiceHelper.query("bd_tracknumber", "id,manustrategy", qFilter.toArray());        
        Set<Long> manustr=new HashSet<>();
        for (DynamicObject item : query) {                     
            Long manuid= item.getLong("manustrategy");
            // Track numbers without a positive strategy get no entry, so a missing key means no
            // strategy.
            if(manuid!=null&& manuid>0)
            {
                MatinvInfo clsmatinv=new MatinvInfo();  
                clsmatinv.setManustrategyid(manuid);//制造策略id
                manustr.add(manuid);
                res.put(item.getLong("id"), clsmatinv);
            }
        }
        //获取制造策略对应的冲减方式
        QFilter qfilter2=new QFilter("id", "in",manustr);
        DynamicObjectCollection manustrinfo=QueryServiceHelper.query("bd_manustrategy", "id,demandoffset", qfilter2.toArray());
        for(DynamicObject obj:manustrinfo)
        {
            Long  manuid=obj.getLong("id");
            String settypes=obj.getString("demandoffset");
            for(MatinvInfo item:res.values())
            {
                if(item!=null&&item.getManustrategyid().equals(manuid))
                {
                    item.setDemandoffset(settypes);
                }
            }
        }        
        return res;
    }
    
    /**
     * 获取展开出来的物料的制造策略与以及冲减方式。
     * @param matidlst 物料id的集合 
     * @param invs List<MatinvInfo>
     * @return List<MatinvInfo> ：Demandoffset:冲减方式，ManustrategyId：制造策略
     */
    public static List<MatinvInfo> getPolicyAndMatidLst(Set<Long> matidlst,List<MatinvInfo> invs)
    {
        // Selects active inventory-info rows (status "C", enable "1", strategy set) for the given
        // materials. Each row is matched to invs items by both material id and stock org
        // (createorg).
        QFilter qfilter=new QFilter("masterid","in",matidlst);
        qfilter.and(new QFilter("status","=", "C"));
        qfilter.and(new QFilter("enable","=", "1"));
        qfilter.and(new QFilter("manustrategy",">",0));
        //物料列表的获取
        DynamicObjectCollection hasmatlst=QueryServiceHelper.query("bd_materialinventoryinfo", "id,createorg,masterid,manustrategy", new QFilter[] {qfilter});
        Set<Long> manustr=new HashSet<>();
        for(DynamicObject obj:hasmatlst)
        {
            Long matid=obj.getLong("masterid");                    
            Long Stockorg=obj.getLong("createorg");
            Long polid=obj.getLong("manustrategy");
            //根据id赋值给对应的组织以及物料必须的物料。 
            for(MatinvInfo invitem:invs)
            {
                // Items with no matching row keep the strategy id they already carried. The list
                // passed in is changed in place and returned.
                if(invitem.getMatid().equals(matid)&&invitem.getStockorgid().equals(Stockorg))
                {
                    //获取对应的生产策略信息
                    invitem.setManustrategyid(polid);
                    manustr.add(polid);
                }
            }
        }
        QFilter qfilter2=new QFilter("id", "in",manustr);
        DynamicObjectCollection manustrinfo=QueryServiceHelper.query("bd_manustrategy", "id,demandoffset", qfilter2.toArray());
        for(DynamicObject obj:manustrinfo)
        {
            Long  manuid=obj.getLong("id");
            String settypes=obj.getString("demandoffset");
            for(MatinvInfo item:invs)
            {
                if(item.getManustrategyid().equals(manuid))
                {
                    item.setDemandoffset(settypes);
                }
            }
        }
        return invs;
    }
    /**
     * 根据物料id获取对应的规划物料id
     * @param allmats 物料id
     * @return Map<Long,Long>Key:物料id Value:规划物料id
     */
    public static Map<Long,Long> getPlanMat(List<Long> allmats)
    {                
        // Maps each material to its planning material from active mpdm_materialplan rows. Rows
        // with an empty or non-positive plan are dropped, and when one material has several rows
        // the last one read wins.
        Map<Long,Long>res=new HashMap<>();
        QFilter qfilter=new QFilter("masterid","in",allmats);
        qfilter.and(new QFilter("status","=", "C"));
        qfilter.and(new QFilter("enable","=", "1"));        
        DynamicObjectCollection query= QueryServiceHelper.query("mpdm_materialplan", "masterid,materialplan", qfilter.toArray());        
        for(DynamicObject item:query)
        {
            Long matid=item.getLong("masterid");
            Long planmatid=item.getLong("materialplan") ;
            if(planmatid!=null&&planmatid>0)
            {
                res.put(matid,planmatid);
            }            
        }
        return res;        
    }
    
    /**
     * 判断制造策略是否配置引入。
     * @param setid
     * @return
     */
    public static boolean getMatHasManustrategy(Long setid)
    {
        // Returns false once any mds_requestrecord row for this set has manustrategy 0, and true
        // otherwise, including when the set has no rows at all.
        boolean res=true;
        QFilter qfilter=new QFilter("setid","=",setid);
        qfilter.and(new QFilter("manustrategy","=", 0L));
        DynamicObjectCollection query= QueryServiceHelper.query("mds_requestrecord", "id", qfilter.toArray());
        if(query==null||query.isEmpty()) {
            return res;
        }
        res=false;
        return res;
    }   
}
