/*
 * Runs jobs that build a model and report it to a caller, passing each job through Redis lists.
 * submitJob pushes onto the wait list, and the worker thread moves each job atomically to the
 * processing list. While it runs, the job's text sits in a marker file in the user home, so init
 * can requeue it after a crash. The model is built under a lock on the interned model id, and the
 * result or a failure notice is posted to the job's callbackURL. Failed callbacks go to a sorted
 * set that WVCSAPCallBackRetry resends, and the marker, the model folder and the processing entry
 * are then cleared.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.ISCGenerator;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for processing weighted vector cosine similarity agent prediction jobs.
 */

public class WVCSAPJobProcessor implements Runnable {

	/**
	 * Jobs enter at the left through submitJob and are taken from the right, so they run in
	 * arrival order.
	 */
	public static final String WAIT_QUEUE = "wait_queue{wvcsagentpredictor}";
    /**
     * Holds each job from the moment it is taken until the end of its attempt.
     */
    public static final String PROCESSING_QUEUE = "processing_queue{wvcsagentpredictor}";
    /**
     * Receives jobs whose model build threw an exception.
     */
    public static final String FAILED_QUEUE = "failed_processing{wvcsagentpredictor}";
    /**
     * Sorted set of jobs whose callback failed, scored by retry count and drained by
     * WVCSAPCallBackRetry.
     */
    public static final String CALL_FAILED_SET = "callback_failed{wvcsagentpredictor}";
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(WVCSAPJobProcessor.class.getName());
    /**
     * Shared by this worker and the retry task.
     */
    public static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();
    private static int connection_timeout_milli = 30000;
    /**
     * The same 30000 ms applies to leasing a pooled connection, to connecting and to each socket
     * read.
     */
    public static RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connection_timeout_milli).setConnectTimeout(connection_timeout_milli).setSocketTimeout(connection_timeout_milli).build();
    
    /**
     * Moves a job left unfinished by a previous run back to the wait queue, then starts the job processor thread.
     */
    public static void init() {
        // The marker holds the text of the job that was running when the process last stopped.
        Path jobFile = Paths.get(System.getProperty("user.home"), "running_job.wvcsap");
        if(Files.exists(jobFile)) {
            try {
                String job = new String(Files.readAllBytes(jobFile));
                // Removes one copy of exactly that text from the processing list. rpush then puts
                // it at the right end, where brpoplpush takes from next, so the revived job runs
                // first.
                Redis.getCluster().lrem(PROCESSING_QUEUE, 1, job);
                Redis.getCluster().rpush(WAIT_QUEUE, job);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Failed to revive job at startup\t", ex);
            }
            finally {
                // A failed delete is ignored here.
                try {
                    Files.deleteIfExists(Paths.get(
                            System.getProperty("user.home"), "running_job.wvcsap"));
                } catch (IOException ex) {
                }
            }
        }
        // Each call starts one more worker thread.
        new Thread(new WVCSAPJobProcessor()).start();
    }
    
    /**
     * Lpush the job into wait_queue.
     * @param job The job to be pushed into wait queue.
     */
    public static void submitJob(String job) {
        Redis.getCluster().lpush(WAIT_QUEUE, job);
    }
    
    /**
     * Main method which runs in thread and processes pending jobs from wait_queue.
     * Construct model and post the result to the job's callback URL.
     */
    public static void jobProcessor() {
		while(true) {
			try {
				// While the app is configured read-only, no jobs are taken, and the flag is
				// checked again every 30 seconds.
				while(Configuration.getBoolean("app.readonly", Boolean.FALSE.toString())) {
					Thread.sleep(30000);
				}
				
				String modelId = null;
				String zuid = null;
				JSONObject jobJSON = null;
				String job = null;
				JSONObject res = null;
				ModelKey modelKey = null;
				WVCSAPParameters parameters = null;
				// Waits up to 30 seconds; a timeout returns null and the loop simply starts again.
				job = Redis.getCluster().brpoplpush(WAIT_QUEUE, PROCESSING_QUEUE, 30);
				if(job != null) {
					try {
						// CREATE_NEW throws if a marker already exists, which sends the job to the
						// failed queue before it is parsed, so no callback is made.
						Files.write(Paths.get(System.getProperty("user.home"), 
								"running_job.wvcsap"), job.getBytes(), 
								StandardOpenOption.CREATE_NEW);
						
						Thread.sleep(5000);
						
						jobJSON = new JSONObject(job);
						modelId = jobJSON.getString("modelId");
						// Interning gives one shared String per model id, so threads in this JVM
						// building the same model take turns.
						synchronized(modelId.intern()) {
							zuid = jobJSON.getString("zuid");
							modelKey = new ModelKey(Algorithm.getAlgorithm("wvcsagentpredictor"), zuid, modelId);
							WVCSData data = new WVCSData(
								MLFiles.getModelDataFilePath(modelId),
								jobJSON.getBoolean("columnNameSpecified"),
								jobJSON.getString("delimeter"));
							parameters = new WVCSAPParameters(jobJSON.getJSONObject("algorithmParameters"));
							res = WVCSAgentPrediction.createModel(modelKey, data, parameters);
						}
					}catch(Exception ex) {
						LOGGER.log(Level.SEVERE, "Exception on job: \n modelId: {0} \n zuid: {1} \n message: {2} \n trace: {3}", new Object[]{modelId, zuid, ex.getMessage(), ExceptionUtils.getStackTrace(ex)});
						// res stays null, so the finally block reports a failure to the caller.
						Redis.getCluster().lpush(FAILED_QUEUE, job);
					}
					finally {
						// A job that is no JSON has no callback URL to answer.
						if(jobJSON != null) {
							try {
								URIBuilder builder = new URIBuilder(jobJSON.getString("callbackURL")).setParameter("iscsignature", ISCGenerator.generate());
								HttpPost post = new HttpPost(builder.build());
								post.setConfig(requestConfig);
								StringEntity entity = null;
								if(res != null) {
									res.put("status", "success");
									entity = new StringEntity(res.toString());
								}
								else {
									// Kept in res, so a failed callback keeps it for the retry.
									res = new JSONObject()
											.put("status", "failure")
											.put("message", "INTERNAL_SERVER_ERROR");
									entity = new StringEntity(res.toString());
								}
								post.setEntity(entity);
								try(CloseableHttpResponse response = HTTP_CLIENT.execute(post);){
									if(response.getStatusLine().getStatusCode() != 200){
										String message = EntityUtils.toString(response.getEntity());
				                        LOGGER.log(Level.SEVERE, "Failed request: {0} \n response: {1} \n modelId: {2}  \n zuid: {3}", new Object[]{post.getURI(), message, modelId, zuid});
				                        jobJSON.put("response", res);
				                        // An increment of 0 adds a new member at score 0 and
				                        // leaves an existing score alone. The member carries the
				                        // response, so the retry task can resend the same body.
				                        Redis.getCluster().zincrby(CALL_FAILED_SET, 0, jobJSON.toString());
				                    }
								}catch(Exception e){
									LOGGER.log(Level.SEVERE, "Failed request: {0} \n error message: {1} \n modelId: {2}  \n zuid: {3} \n stacktrace: {4}", new Object[]{post.getURI(), e.getMessage(), modelId, zuid, ExceptionUtils.getStackTrace(e)});
									jobJSON.put("response", res);
			                        Redis.getCluster().zincrby(CALL_FAILED_SET, 0, jobJSON.toString());
				                }
							}
							catch(IOException | JSONException | URISyntaxException | MLException e) {
								LOGGER.log(Level.SEVERE, e.getMessage(), e);
							}
						}
						try {
							Files.deleteIfExists(
								Paths.get(System.getProperty("user.home"), 
										"running_job.wvcsap"));
						}
						catch(IOException e) {
							LOGGER.log(Level.SEVERE, e.getMessage(), e);
						}
						// Runs after every job, whether the build and callback succeeded or not.
						FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
						// The job leaves the processing list last; if the process dies before
						// this, the marker file lets init put the job back in the wait queue.
						Redis.getCluster().lrem(PROCESSING_QUEUE, 1, job);
					}
				}
			}catch(Throwable t) {
				LOGGER.log(Level.SEVERE, t.getMessage(), t);
			}
		}
    }

    /**
     * Runs jobProcessor in the thread started from the init method.
     */
	@Override
	public void run() {
		jobProcessor();
	}
}
