package com.norvatia.ml.wrapper.oauth;

import java.util.UUID;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.SetParams;

/**
 * A lock held in one Redis key: set only when absent, with an expiry, and released only by the
 * holder that set it.
 */
public class JedisLock {

	private static final long RETRY_MILLIS = 100;

	private final String key;
	private final int acquireTimeoutMillis;
	private final long expireMillis;
	private final String value = UUID.randomUUID().toString();

	public JedisLock(String key, int acquireTimeoutMillis, long expireMillis) {
		this.key = key;
		this.acquireTimeoutMillis = acquireTimeoutMillis;
		this.expireMillis = expireMillis;
	}

	/**
	 * Tries until the acquire timeout runs out; true once the lock is held.
	 */
	public boolean acquire(JedisCluster cluster) throws InterruptedException {
		long deadline = System.currentTimeMillis() + acquireTimeoutMillis;
		while (true) {
			if ("OK".equals(cluster.set(key, value, SetParams.setParams().nx().px(expireMillis)))) {
				return true;
			}
			if (System.currentTimeMillis() >= deadline) {
				return false;
			}
			Thread.sleep(RETRY_MILLIS);
		}
	}

	public void release(JedisCluster cluster) {
		if (value.equals(cluster.get(key))) {
			cluster.del(key);
		}
	}
}
