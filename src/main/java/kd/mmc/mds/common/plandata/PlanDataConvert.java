/*
 * Declares an empty public class in the same plan-data package.
 */
package kd.mmc.mds.common.plandata;

public class PlanDataConvert {

}
