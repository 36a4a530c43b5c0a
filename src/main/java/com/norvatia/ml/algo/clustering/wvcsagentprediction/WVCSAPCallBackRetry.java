/*
 * Timer task that resends failed job callbacks kept by WVCSAPJobProcessor in the CALL_FAILED_SET
 * sorted set, where each member is the job JSON with its saved "response" and the score counts
 * failed retries. A Redis lock and a shared last-retry timestamp allow at most one pass per
 * ten-minute interval across all processes on the cluster. Each pass posts the saved response to
 * the callback URL, drops members that get HTTP 200, raises the score of those that fail, and then
 * discards members whose score reached 18.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.wrapper.oauth.JedisLock;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.ISCGenerator;

import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WVCSAPCallBackRetry extends TimerTask {
	private static final String LOCK_KEY = "callback.retry.lock{wvcs}";
	private static final String CALLBACK_LAST_RETRY = "callback.last.retry{wvcs}";
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(WVCSAPCallBackRetry.class.getName());
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes; used as the minimum gap between passes and also
	 * passed to the lock.
	 */
	private static final long RETRY_INTERVAL = 10*60*1000;
	
	/**
	 * Retries callback requests that previously failed, at most once per retry interval.
	 */
	@Override
	public void run() {
		boolean lockAcquired = false;
		JedisLock lock = new JedisLock(LOCK_KEY, 10000, RETRY_INTERVAL);
		try {
			lockAcquired = lock.acquire(Redis.getCluster());
			// lockAcquired stays false here, so the finally block does not release a lock someone
			// else holds.
			if(!lockAcquired) {
				return;
			}
			
			String lastRetry = Redis.getCluster().get(CALLBACK_LAST_RETRY);
			// A missing key counts as 0, so the very first pass runs at once.
			long lastRetryMilliSec = lastRetry == null ? 0 : Long.parseLong(lastRetry);
			// Example: a pass that ended at 1000000 ms allows the next one only once the clock
			// passes 1600000 ms.
			if((lastRetryMilliSec + RETRY_INTERVAL) > System.currentTimeMillis()) {
				return;
			}
			
			// Scores 0 to 17 inclusive are due. A new failure enters at 0 and each failed retry
			// adds 1, so a callback is tried at most 18 more times before the cleanup after the
			// loop removes it.
			Set<String> retries = Redis.getCluster().zrangeByScore(WVCSAPJobProcessor.CALL_FAILED_SET, 0, 17);
			retries.forEach(retry -> {
				try {
					JSONObject jobJSON = new JSONObject(retry);
					JSONObject res = jobJSON.getJSONObject("response");
					String modelId = jobJSON.getString("modelId");
					String zuid = jobJSON.getString("zuid");
					URIBuilder builder = new URIBuilder(jobJSON.getString("callbackURL")).setParameter("iscsignature", ISCGenerator.generate());
					HttpPost post = new HttpPost(builder.build());
					post.setConfig(WVCSAPJobProcessor.requestConfig);
					StringEntity entity = new StringEntity(res.toString());
					post.setEntity(entity);
					try(CloseableHttpResponse response = WVCSAPJobProcessor.HTTP_CLIENT.execute(post);){
						if(response.getStatusLine().getStatusCode() != 200){
							String message = EntityUtils.toString(response.getEntity());
	                        LOGGER.log(Level.SEVERE, "Failed request: {0} \n response: {1} \n modelId: {2}  \n zuid: {3}", new Object[]{post.getURI(), message, modelId, zuid});
	                        // Members are matched by their text, so the rebuilt jobJSON.toString()
	                        // has to equal the stored member for the increment or the removal to
	                        // hit that entry.
	                        Redis.getCluster().zincrby(WVCSAPJobProcessor.CALL_FAILED_SET, 1, jobJSON.toString());
	                    }
						else {
							Redis.getCluster().zrem(WVCSAPJobProcessor.CALL_FAILED_SET, jobJSON.toString());
						}
					}catch(Exception e1){
						LOGGER.log(Level.SEVERE, "Failed request: {0} \n error message: {1} \n modelId: {2}  \n zuid: {3} \n stacktrace: {4}", new Object[]{post.getURI(), e1.getMessage(), modelId, zuid, ExceptionUtils.getStackTrace(e1)});
                        Redis.getCluster().zincrby(WVCSAPJobProcessor.CALL_FAILED_SET, 1, jobJSON.toString());
	                }
				}
				catch(Exception e) {
					// A member that is not valid JSON, lacks a field or has a bad URL is only
					// logged, and its score does not change.
					LOGGER.log(Level.SEVERE, "Callback retry failed!!!", e);
				}
				
			});
			// The timestamp is set after the loop, so the next pass waits a full interval from the
			// end of this one.
			Redis.getCluster().set(CALLBACK_LAST_RETRY, String.valueOf(System.currentTimeMillis()));
			Redis.getCluster().zremrangeByScore(WVCSAPJobProcessor.CALL_FAILED_SET, 18, Double.MAX_VALUE);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}finally {
			if(lockAcquired){
				lock.release(Redis.getCluster());
			}
		}
	}
}
