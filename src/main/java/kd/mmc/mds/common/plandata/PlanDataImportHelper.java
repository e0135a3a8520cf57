/*
 * Checks spreadsheet import input. checkImportOverflow compares a row count with a configurable
 * limit, and checkImportVrdsContinuity requires each version code to fill one unbroken run of
 * rows. Both write messages into a shared errMap, keyed by row number or by the fixed key "4".
 */
package kd.mmc.mds.common.plandata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.util.MDSUtils;

public class PlanDataImportHelper {

    /**
     * 检查导入行数是否超限
     * 
     * @param size
     * @param errMap
     */
    public static void checkImportOverflow(int size, Map<String, String> errMap) {

        // The limit comes from the plandataimportmax setting, and a value that fails to parse
        // falls back to 40000. Only counts strictly above the limit fail: 40000 rows pass and
        // 40001 are reported.
        String maxSizeStr = MDSUtils.getMdsSysConfig("plandataimportmax", "40000");
        int maxSize = 40000;
        try {
            maxSize = Integer.parseInt(maxSizeStr);
        } catch (Exception e) {
            maxSize = 40000;
        }

        if (size > maxSize) {
            errMap.put("4", String.format(
                ResManager.loadKDString("导入行数越限，有效导入行数为'%1$s'，最大行数为'%2$s'。", "PlanDataImportHelper_2", "mmc-mds-common", new Object[0]),
                size, maxSize));
        }
    }

    /**
     * 版本编码连续的检查
     * @param sheet
     * @param errMap
     * @return
     */
    public static boolean checkImportVrdsContinuity(List<String> sheet, Map<String, String> errMap){
        // Groups sheet positions by value, recording position i as row i + 4, so the first element
        // is row 4. The TreeSet keeps rows ascending. Blank values are skipped but still take up a
        // row: V1, blank, V1 gives rows 4 and 6 for V1.
        Map<String,Set<Integer>> allFcvrnnumKey = new HashMap<>();
        for (int i = 0; i < sheet.size(); i++) {
            String value = sheet.get(i);
            if (!StringUtils.isEmpty(value)) {
                String fcvrnnum = "" + value;
                if (allFcvrnnumKey.containsKey(fcvrnnum)) {
                    Set<Integer> rowNumSet = allFcvrnnumKey.get(fcvrnnum);
                    rowNumSet.add(i + 4);
                } else {
                    Set<Integer> rowNumSet = new TreeSet<Integer>();
                    rowNumSet.add(i + 4);
                    allFcvrnnumKey.put(fcvrnnum, rowNumSet);
                }
            }
        }
        Set<Entry<String, Set<Integer>>> fcvrnnumEntrySet = allFcvrnnumKey.entrySet();
        Set<String> fcvrnnumSkipSet = new HashSet<String>();
        for (Entry<String, Set<Integer>> entry : fcvrnnumEntrySet) {
            Set<Integer> indexSet = entry.getValue();
            String fcvrnnum = entry.getKey();
            int prevIndex = 0;
            // A prevIndex of 0 means no row has been seen yet, which works because rows start at
            // 4. Any step above 1 between sorted rows flags the code; rows 4 and 6 differ by 2.
            for (Integer index : indexSet) {
                if (prevIndex == 0) {
                    prevIndex = index;
                } else {
                    if ((index - prevIndex) > 1) {
                        fcvrnnumSkipSet.add(fcvrnnum);
                    }
                    prevIndex = index;
                }
            }
        }
        for (String fcvrnnum : fcvrnnumSkipSet) {
            Set<Integer> rowNumSet = allFcvrnnumKey.get(fcvrnnum);
            // Every row of a flagged code gets a message. It replaces any earlier message under
            // the same key, including "4" from checkImportOverflow.
            for (Integer index : rowNumSet) {
                errMap.put(index + "",
                    String.format(ResManager.loadKDString("版本编码“%s”存在不连续值。", "PlanDataImportHelper_1", "mmc-mds-common", new Object[0]), fcvrnnum));
            }
        }
        
        // Also returns false when errMap already held errors before this call.
        return errMap.isEmpty();
    }
}
