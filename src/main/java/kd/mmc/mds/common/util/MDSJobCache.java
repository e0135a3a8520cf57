/*
 * Stores string values for one job in the distributed sessionless cache. Every key of a job key
 * sits under one shared parent key, so clear drops them all together.
 */
package kd.mmc.mds.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 定义一个MDs运算job缓存
 */
public class MDSJobCache {
	private final DistributeSessionlessCache cache;

	private final String jobkey;

	/**
	 * 构造器方法
	 */
	public MDSJobCache(String jobkey) {
		this.jobkey = jobkey;
		this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}

	private String getParentKey() {
		return "distribute.MDSjobcache." + jobkey;
	}

	public void put(String key, String value) {
		cache.put(getParentKey(), key, value, getDefaultTimeOut());
	}

	public String get(String key) {
		return (String) cache.get(getParentKey(), key);
	}

	public void remove(String key) {
		cache.remove(getParentKey(), key);
	}

	public void clear() {
		cache.removeType(getParentKey());
	}

	private int getDefaultTimeOut() {
		// Each put sets its entry's timeout to this value, 86400.
		return 60 * 60 * 24;
	}

}
