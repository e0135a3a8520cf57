/*
 * Holds the field names used to read a delivery row, plus a set of those five names that is filled
 * once when the class loads.
 */
package kd.mmc.mds.common.deliveryquery.model;

import java.util.HashSet;
import java.util.Set;

/**
*  常量
* 
*/
public class DeliveryBillConst {
   public static final String MATERIEL = "materiel";
   public static final String STOCKORG = "stockorg";
   public static final String QTY = "qty";
   public static final String DELIVERYDATE = "deliverydate";
   public static final String BASEUNIT = "unit";
   
   // 查询字段集
   public static final Set<String> selectFieldSet = new HashSet<>();
   static {
	   selectFieldSet.add(MATERIEL);
	   selectFieldSet.add(STOCKORG);
	   selectFieldSet.add(QTY);
	   selectFieldSet.add(DELIVERYDATE);
	   selectFieldSet.add(BASEUNIT);
   }

   /**
    * Starts empty; nothing in this class adds to it.
    */
   public static final Set<String> setRelFieldSet = new HashSet<>();
}
