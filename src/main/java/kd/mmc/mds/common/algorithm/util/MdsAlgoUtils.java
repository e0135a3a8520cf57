/*
 * Small helpers over a kd.bos.algo RowMeta that list its distinct field names or test whether a
 * name or alias resolves to a field.
 */
package kd.mmc.mds.common.algorithm.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class MdsAlgoUtils {


    public static String[] getAllField(RowMeta meta) {

        Field[] fields = meta.getFields();
        Set<Field> allField = new HashSet<>(Arrays.asList(fields));
        // Going through sets removes repeated names, and the returned array has no defined order,
        // so it need not match the row's column order.
        Set<String> result = allField.stream().map(Field::getName).collect(Collectors.toSet());
        return result.toArray(new String[0]);
    }

    public static boolean existField(RowMeta meta, String nameOrAlias) {
        Field field = meta.getField(nameOrAlias, false);
        return field != null;
    }

}
