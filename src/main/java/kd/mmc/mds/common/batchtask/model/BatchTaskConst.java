/*
 * Fixed names for batch tasks: MQ region and queue prefix, the distributed cache region, the keys
 * of the per-calculation flags, and the values those flags take.
 */
package kd.mmc.mds.common.batchtask.model;

public class BatchTaskConst {

	public final static String MQ_QUEUE_PREFIX = "batch_task";
	public final static String MQ_QUEUE_REGION = "mmc";
	/**
	 *  分布式缓存相关
	 */
	public final static String CACHE_REGION = "mpscmm-msplan-batchtask";
	public final static String FAIL_TAG_KEY = "fail_tag_key";
	public final static String FAIL_MSG_KEY = "fail_msg_key";
	public final static String INTERRUPT_TAG_KEY = "interrupt_msg_key";
	public final static String MASTER_KEEP_LIVE_TAG_KEY = "master_keep_live";
	/**
	 * Consumers compare flags only against NO; any other stored value, or none, counts as set.
	 */
	public final static String YES = "1";
	public final static String NO = "0";
	public final static String IS_LIVE = "is_live";

}
