/*
 * Declares a public utility class that holds no fields or methods.
 */
package kd.mmc.mds.common.orderpool.util;

public class OrderPoolEntryGridUtil {
}
