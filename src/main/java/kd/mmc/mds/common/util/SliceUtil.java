/*
 * Splits collections into fixed-size chunks, truncates dates to the day, and sorts lists of
 * fastjson JSONObject in place by one or more fields. It also reads two settings from the enabled
 * system parameters of one fixed app id. getSliceCount and isStartAlgo both go through
 * getAppParma, which queries the parameter table and deserializes the rows as mds_dpsparam before
 * reading a single key. The sort helpers share one rule: dates, integers and longs ascend, while
 * BigDecimal values descend.
 */
package kd.mmc.mds.common.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.param.ParameterUtils;

public class SliceUtil {
	private static final Log logger = LogFactory.getLog(SliceUtil.class);
	
	/**
	 * 
	   * @Description: 切分List
	   * @param src
	   * @param sliceCount
	   * @return 封装后的切片 List<T>
	 */
	public static <T extends Collection<?>> List<T> slice(T src, int sliceCount) {
        if (src == null) {
            return Collections.emptyList();
        }
        if (sliceCount <= 0) {
            throw new IllegalArgumentException("Param sliceCount can not less than or equals zero.");
        }
        int srcSize = src.size();
        if (srcSize <= sliceCount) {
            return Collections.singletonList(src);
        }
        Object[] array = src.toArray();
        int sliceTotal = (srcSize + sliceCount - 1) / sliceCount;
        List<T> result = new ArrayList<>();
        int i=0;
        while(i < sliceTotal){
        	int start = i * sliceCount;
        	if(start == array.length){
        		break;
        	}
        	// end is clamped to the array length for the last chunk: for i=2 above, 3*100-1 = 299
        	// >= 250, so end is 250 and the copy takes elements 200 to 249.
        	int end = (i+1) * sliceCount - 1 >= array.length ? array.length : (i+1) * sliceCount;
            Object[] cp=Arrays.copyOfRange(array, start, end);
            try {
				@SuppressWarnings("unchecked")
				Collection<Object> r=(Collection<Object>) (src.getClass()).newInstance();
				r.addAll(Arrays.asList(cp));
				result.add((T)r);
				i++;
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
        return result;
    }
	
	/**
	 * 获取时间戳
	 */
	public static Long getDateLong(Date mdate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(mdate);  
		Date date = null;
		try {
			date = sdf.parse(s);
		} catch (Exception e) {
			logger.error(e);
		}
		if(date == null) {
			return null;
		}else {
			return date.getTime();
		}
	}
	
    public static int getSliceCount(){
        String paramKey = "slice";
        String appId = "0MBB4=9D3YI9";
        int paramValue=100;
        Object obj = getAppParma(appId, paramKey);
        // A missing value falls back to 100; a present value is cast to int, so it must be stored
        // as an Integer.
        paramValue=(obj==null?100:(int) obj);
        return paramValue;
    }

    public static Object getAppParma(String appid, String paramKey){
        //查出来的fdata是个对象
        String sql = "select fdata from t_bas_sysparameter a where a.fparamid in (SELECT fid FROM T_BAS_SYSPARACONSOLE WHERE FAPPID=? AND FENABLED='1')";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter("FAPPID", Types.VARCHAR, appid));
        DynamicObjectCollection existData = SingleORM.query((DynamicObjectType)null, sql, params.toArray(new SqlParameter[params.size()]));
        // 解析 格式
        DynamicObject obj = ParameterUtils.serializeToDataEntity(existData, "mds_dpsparam");
        return obj.get(paramKey);
    }
    public static boolean isStartAlgo(){
        String paramKey = "startalgo";
        String appId = "0MBB4=9D3YI9";
        Object obj = getAppParma(appId, paramKey);
        // A missing value means false; a present value must be a Boolean.
        Object paramValue = obj==null? false :obj;
        return (boolean) paramValue;
    }

    public static void main(String[] args){

    }
    
    public static void sortBigDecimal(List<JSONObject> resultList, String getField) {
		Collections.sort(resultList,new Comparator<JSONObject>() {
		     @Override
		     public int compare(JSONObject o1, JSONObject o2) {		    	 
		         // Descending order by the BigDecimal field; every element must carry a non-null
		         // value there, since compareTo is called on it.
		         BigDecimal a1Qty = o1.getBigDecimal(getField);
		         BigDecimal a2Qty = o2.getBigDecimal(getField);
		         return a2Qty.compareTo(a1Qty);
		       }
		});
	}
    
    public static void sortComposeColl(List<JSONObject> resultList,final String field1, final String field2) {
		Collections.sort(resultList,new Comparator<JSONObject>() {
		     @Override
		     public int compare(JSONObject o1, JSONObject o2) {		    	 
		         // Ascending by the date in field1; for equal dates, descending by the BigDecimal
		         // in field2, so two rows on the same day with 5 and 8 come out 8 then 5.
		         if(o1.getDate(field1).compareTo(o2.getDate(field1))==0){
		        	 return o2.getBigDecimal(field2).compareTo(o1.getBigDecimal(field2));
		         }else {
		        	 return o1.getDate(field1).compareTo(o2.getDate(field1));
		         }
		       }
		});
	}
    
    
    public static void sortComposeCollPriority(List<JSONObject> resultList, final String field0, final String field1, final String field2) {
		Collections.sort(resultList,new Comparator<JSONObject>() {
		     @Override
		     public int compare(JSONObject o1, JSONObject o2) {		    	 
		         // Same ordering as sortComposeColl, but first ascending by the integer in field0,
		         // so a row with 1 there precedes one with 2 regardless of date.
		         if(o1.getInteger(field0).compareTo(o2.getInteger(field0))==0){
		        	 if(o1.getDate(field1).compareTo(o2.getDate(field1))==0){
		        		 return o2.getBigDecimal(field2).compareTo(o1.getBigDecimal(field2));
		        	 }else {
		        		 return o1.getDate(field1).compareTo(o2.getDate(field1));
		        	 }
		         }else {
		        	return o1.getInteger(field0).compareTo(o2.getInteger(field0));
		         }
		       }
		});
	}
    
    public static void sortLong(List<JSONObject> resultList, String getField) {
		Collections.sort(resultList,new Comparator<JSONObject>() {
		     @Override
		     public int compare(JSONObject o1, JSONObject o2) {		    	 
		         Long date1 = o1.getLong(getField);
		         Long date2 = o2.getLong(getField);
		         return date1.compareTo(date2);
		       }
		});
	}

}
