package com.norvatia.ml.wrapper.redis;

import com.zoho.conf.Configuration;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * The shared Redis cluster client, on the host and port of the settings ml.redis.host and
 * ml.redis.port.
 */
public class Redis {

	private static JedisCluster cluster;

	public static synchronized JedisCluster getCluster() {
		if (cluster == null) {
			cluster = new JedisCluster(new HostAndPort(Configuration.getString("ml.redis.host", "127.0.0.1"),
					Integer.parseInt(Configuration.getString("ml.redis.port", "7000"))));
		}
		return cluster;
	}
}
