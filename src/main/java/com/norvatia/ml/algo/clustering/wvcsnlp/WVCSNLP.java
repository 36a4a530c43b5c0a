/*
 * Builds and queries a nearest-neighbour text model in which each record's text becomes a
 * unit-length word vector scaled to ints, stored in a map keyed by an id plus its label data.
 * createModel turns training rows into vectors through getNormalizedVector, merges them with a
 * stored model on UPDATE, saves and zips the model, and scores a held-out tenth with predict or
 * template_category_predict. runModel loads the saved map, scores each query against every stored
 * vector by dot product, picks neighbours with findKthLargest and answers by vote or by ranked
 * ids. The use case name ("default", "Standard" or any other) selects the input format, the text
 * pipeline and the output shape. Static fields carry the vocabulary map, the stop word lists and
 * the multi-label names between these calls.
 */
package com.norvatia.ml.algo.clustering.wvcsnlp;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.textprocessor.TextProcessor;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSNLP {

    private static final Logger LOGGER = Logger.getLogger(WVCSNLP.class.getName());
    /**
     * Every punctuation character is later turned into a space, so "e-mail" becomes the two words
     * "e mail".
     */
    private static final String PUNCTUATIONS      = "\\p{Punct}";
    public static final String EMPTY_STRING       = "";
    public static final String SPACE_DELIMITER    = " ";

    /**
     * Number of label fields in the multi-label use case; createModel sets it from the first row
     * and runModel from the parameters, and template_category_predict uses it as the size of its
     * per-label arrays.
     */
    private static int type_length=0;

    /**
     * Names of the label fields for the multi-label use case, in the order used for per-label
     * results; createModel and runModel both set it back to null when they run to the end.
     */
    private static List<String> requiredLabelList=null;
    
    /**
     * Stop words removed after noun phrase extraction; it must be filled before
     * getNormalizedVector runs with keyword extraction, since removeStopwords calls contains on
     * it.
     */
    protected static List<String> stopWords;
    
    // Two different stop word lists: one for lemmatized text and one for noun phrase extraction (stopWords)
    protected static List<String> reopen_approval_stopwords;
    protected static LinkedHashMap<String, double[]> word2vec;

    /**
     * Word-to-vector map gathered during a default-use-case training: getNormalizedVector adds to
     * it when enableVocabMap is set, TRAIN clears it first, and createModel saves it beside the
     * model so runModel can average these vectors for queries.
     */
    protected static LinkedHashMap<String, double[]> vocabMap = new LinkedHashMap<>();

    /**
     * Trains or updates the model for modelKey and returns a JSON summary with modelId,
     * recordCount, trainingTime and either Accuracy (default), one <label>_Accuracy per label
     * (names other than default and Standard) or no accuracy (Standard). On UPDATE the stored
     * model is fetched and unzipped first, so new rows are merged into the saved map rather than
     * replacing it.
     */
    public static JSONObject createModel(ModelKey modelKey, WVCSData data, WVCSNLPParameters wvcsnlpParams)  throws MLException, IOException {

        Long startTime=System.currentTimeMillis();
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        // All model files live in this folder; it is zipped to the same path plus ".zip" before
        // persisting, and that archive is what UPDATE unzips again.
        String modelDir                    = MLFiles.getModelFolderPath(modelKey.getModelId()+File.separator+FileUtils.Filename.MODEL_DIR.getName());

        String mapPath                     = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();
        String vocabPath                   = modelDir + File.separator + FileUtils.Filename.VOCABMAP.getName();

        // Stays null on TRAIN; a non-null value is what makes each use case branch below merge the
        // old entries and write them back.
        HashMap<String, int[]> existingModel = null;

        HashMap<String, double[]> existingVocabMap = null;
        

        try
        {
            // Get existing model if performing a model UPDATE
            if (data.getMethod() == Method.UPDATE)
            {
               
        	  // Fetching must come before unzipping, since the map and vocab files are read from
        	  // the unzipped folder.
        	  impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
        	  
		  FileUtils.unzipFolder(modelDir + ".zip" , modelDir);

                existingModel = (HashMap<String, int[]>)KryoWrapper.fileToObject(mapPath, HashMap.class);
                
                // Only the default use case keeps a vocab map; the other branches never write one.
                if(wvcsnlpParams.getUsecaseName().equals("default"))
                   existingVocabMap = (HashMap<String, double[]>)KryoWrapper.fileToObject(vocabPath, HashMap.class);
               
            }
            else if (data.getMethod() == Method.TRAIN)
                vocabMap.clear();

        }
        catch (MLException e)
        {
            // A failed load ends the UPDATE, so the stored model is not replaced by the new rows
            // alone.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }

        int recordCount = 0;
        HashMap<String, int[]> model= new HashMap<>();
        HashMap<String, int[]> testmodel= new HashMap<>();
        JSONObject result = new JSONObject();

        // Fails only when both sources are absent; a missing file is accepted if an input list was
        // passed.
        if (!FileUtils.isExist(data.getFilePath()) && data.getInputList() == null)
            throw new MLException(StatusCode.BAD_REQUEST, "train data file not found", null);
        if(wvcsnlpParams.getUsecaseName().equals("default"))
        {
           double accuracy=0;
           String label = null;
            String description = null;
            // iterator starts from the size of the loaded model, so new keys number on from it;
            // e.g. 40 stored rows make the first new key "41-<label>".
            String label_key = null; int iterator = existingModel == null ? 0 : existingModel.size();
            BufferedReader br = new BufferedReader(new FileReader(data.getFilePath()));

            // With a header row, the first line is read and dropped.
            if(data.getColumnNameSpecified())
                br.readLine();

            String row = null;

            while((row=br.readLine())!=null){
                if(!row.isEmpty()){
                    try{
                        // Each row is "label;description"; a row with no ";" throws
                        // ArrayIndexOutOfBoundsException and is skipped by the catch below, as is
                        // any row whose text fails to vectorize. Text after a second ";" is
                        // ignored.
                        String[] stringSplits = row.split(";");
                        label = stringSplits[0];
                        description = stringSplits[1];
                     
                        // enableVocabMap is true here, so every word of the lemmatized text goes
                        // into vocabMap, which runModel later needs to build query vectors for
                        // this use case.
                        int[] normalizedVector = getNormalizedVector(description, true, false,null);
                        
                         // A null vector (no usable words) skips the row without using up a
                         // number.
                         if(normalizedVector != null){
                            iterator++;
                            // Numbering goes on after the rows of an updated model, so the key
                            // stays unique even when labels repeat.
                            label_key = Integer.toString(iterator)+"-"+label;
                            model.put(label_key, normalizedVector);
                            }
                        }
                        catch(Exception ex){
                        // no problem
                    }
                }
            }
            br.close();

            int neighbours= wvcsnlpParams.getNearestNeighbours();

            // On UPDATE both loaded maps gain the new entries, a new key replacing an equal old
            // one, before being saved.
            if(existingModel != null){

                existingModel.putAll(model);
                
                existingVocabMap.putAll(vocabMap);

                // Saving comes before predict because predict removes its test rows from the map
                // it is given; the files therefore keep every row.
                KryoWrapper.objectToFile(mapPath, existingModel);
                KryoWrapper.objectToFile(vocabPath, existingVocabMap);
                                
                // recordCount is taken before predict shrinks the map.
                recordCount = existingModel.size();

                 accuracy=predict(existingModel,testmodel,neighbours);
                
            }

            else{
                KryoWrapper.objectToFile(mapPath, model);
                
                KryoWrapper.objectToFile(vocabPath, vocabMap);
                recordCount = model.size();
                accuracy=predict(model,testmodel,neighbours);
                
            } 
        // A percentage with up to two decimals, or -1 when no row was held out.
        result.put("Accuracy", accuracy);
           
        }
        else if(wvcsnlpParams.getUsecaseName().equals("Standard"))
        {
        	  // Standard rows are JSON objects with "id", "text" and an optional "type"; they come
        	  // from the file when a path is given, otherwise from the input list.
        	  String id = null;
              String description = null;
              String type = null;
              List<String> inputList;
              
              if(data.getFilePath()!=null&&!data.getFilePath().isEmpty())
              {
            	   inputList = FileUtils.convertFileToList(data.getFilePath());
              }

              else 
              {
            	   inputList = data.getInputList();
              }
            
            // Starting at 1 skips the header row when one is declared.
            for (int i = (data.getColumnNameSpecified() == true) ? 1 : 0; i < inputList.size(); i++) 
            {
            	String row =inputList.get(i);
            	
                if(!row.isEmpty())
                {
                    try{
                    	// A row that is not JSON, lacks id or text, or has a non-string text
                    	// throws here and is skipped.
                    	JSONObject jobj = new JSONObject(row);
                    	id = jobj.get("id").toString();
                    	description = jobj.getString("text");
                        type = jobj.optString("type", "");
                    }
                    catch (Exception e){
                        // no problem
                        continue;
                    }
                    // Lemmatized text without the vocab map; the vector is looked up directly for
                    // the cleaned description.
                    int[] normalizedVector = getNormalizedVector(description, false, false,null);
                    if(normalizedVector != null){
                        // Key is "<id>-<type>", e.g. "17-email", or "17-" when no type is given;
                        // rows repeating an id and type overwrite each other, and runModel splits
                        // the type back out for filtering.
                        model.put(id+"-"+type,normalizedVector);
                    } 
                }
            }
            
            // Standard training saves no vocab map and computes no accuracy.
            if(existingModel != null){
                existingModel.putAll(model);
                KryoWrapper.objectToFile(mapPath, existingModel);
                recordCount = existingModel.size();
        	  
            }
            else{
                KryoWrapper.objectToFile(mapPath, model);
                recordCount = model.size();
            }
        }
        else{
            // The remaining use cases read one JSON object per line with id, subject, description
            // and one string field per label.
            BufferedReader br = new BufferedReader(new FileReader(data.getFilePath()));
            
            if(data.getColumnNameSpecified())
            	br.readLine();
            
            String row = null;
            String id=null,subject=null;
            JSONObject jobj=null;
            
            // Labels left by a training that failed midway are dropped.
            requiredLabelList=null;

            /**
            * An Example of the Message format
            *
            * {"id": "50", "subject": "subject", "description": "this is description 1",
            *  "agent_name": "name1", "agent_empid": "id1"}
            */

            while((row=br.readLine())!=null)
            {
                try{
                    // Lines that are not JSON are skipped; a missing or non-string field read
                    // below throws out of createModel instead.
                    jobj = new JSONObject(row);
                }
                catch(Exception e){
                    //no problem
                    continue;
                }

                // Label names come from the first parsed row only: every key except description,
                // subject and id, so later rows must carry the same label keys.
                if(requiredLabelList==null)
                {
                	Set<String> keys = jobj.keySet();
                	// Key count minus the three fixed keys, e.g. 5 keys give 2 labels; this relies
                	// on all three fixed keys being present.
                	type_length = keys.size()-3;
                	requiredLabelList=new ArrayList<String>(type_length);
                	int k=0;
                	for(String key:keys)
                	{
                		if(!key.equals("description")&&!key.equals("subject")&&!key.equals("id"))
                		{
                			requiredLabelList.add(k,key);
                			k++;
                		}
                	
                	}
                }
              
                id = jobj.get("id").toString();
                subject = jobj.getString("subject");
                String desc = jobj.getString("description");
                String index = id;
                String totalText=null;
                JSONObject tempMap =new JSONObject();
                
                for(int ind=0;ind<type_length;ind++)
                {
                	tempMap.put(requiredLabelList.get(ind), jobj.getString(requiredLabelList.get(ind)));
                }
                // The key packs the id and a JSON object of this row's label values, e.g.
                // "50-{"agent_name":"name1","agent_empid":"id1"}"; split("-",2) later recovers the
                // JSON because only the first "-" is split on.
                index = index+"-"+tempMap.toString();
                
                // Subject and description are joined with a space; if one is empty the other is
                // used alone.
                if(subject != null && !subject.isEmpty())
                    totalText = subject;

                if(desc != null && !desc.isEmpty())
                    totalText = totalText == null ? desc : totalText+" "+desc;
               
                
                // Noun phrase extraction instead of lemmatization, filtered with the stopWords
                // list.
                int[] normalizedVector = getNormalizedVector(totalText, false, true,null);
               
                if(normalizedVector!=null)

                    {
                    	// Rows with the same id and label values overwrite each other.
                    	model.put(index,normalizedVector);
                    	
                    }
            }
            
            br.close();

            int neighbours = wvcsnlpParams.getNearestNeighbours();
       
            double[] accuracy;
            if(existingModel != null){
                existingModel.putAll(model);
                KryoWrapper.objectToFile(mapPath, existingModel);
                recordCount = existingModel.size();
                // As in the default branch, the full map is saved before the hold-out removes rows
                // from it.
                accuracy=template_category_predict(existingModel,testmodel,neighbours);
            }
            else{
                KryoWrapper.objectToFile(mapPath, model);
                recordCount = model.size();
                accuracy=template_category_predict(model,testmodel,neighbours);
            }
            // Result keys follow requiredLabelList, e.g. "agent_name_Accuracy".
            for(int ind=0;ind<type_length;ind++)
            {
            	String accuracyKey = requiredLabelList.get(ind)+"_Accuracy";
            	Double accuracyValue = accuracy[ind];
            	result.put(accuracyKey, accuracyValue);
            }
           
        }
        // Clearing the static label list keeps its names out of a later call; it is only reached
        // when training gets this far.
        requiredLabelList=null;
        String modelId= modelKey.getModelId();
        String userId= modelKey.getZUID();
        // The archive is built after every model file has been written and before persistModel is
        // called.
        FileUtils.zipFolder(modelDir , modelDir + ".zip");
        impl.persistModel(modelId, userId);
        Long endTime=System.currentTimeMillis();

        result.put("modelId",modelKey.getModelId());
        result.put("recordCount",recordCount);
        result.put("trainingTime",endTime-startTime);

        return result;
    }

    /**
     * Estimates accuracy for the default use case by holding out every tenth entry of map, in its
     * HashMap iteration order, into testMap, then classifying each held-out vector by a vote among
     * its nearest remaining entries. Both maps are changed: held-out entries move from map to
     * testMap. A label is the key text after the first "-", counted as "1" or as anything else.
     */
    public static double predict(HashMap<String,int[]> map,HashMap<String,int[]> testMap,int neighbours){

        double accuracy=0;

        int count =0;
        // Iterating a copy lets entries be removed from map during the loop without a
        // ConcurrentModificationException.
        HashMap<String, int[]> mapClone = new HashMap<String, int[]>(map);
        
        for (Map.Entry<String,int[]> entry : mapClone.entrySet()) {
            
            count++;

            // E.g. 25 entries put the 10th and 20th into testMap and leave 23 to search.
            if(count%10 == 0){
                testMap.put(entry.getKey(), entry.getValue());
                map.remove(entry.getKey());
            }
        }

        // websiteList holds keys in the same order that map.values() yields vectors below, so
        // index iter in cosineSims names the key at that position.
        Set<String>       websiteSet         = map.keySet();
        List<String>      websiteList        = new ArrayList<>(websiteSet.size()); 

        for(String s:websiteSet)
            websiteList.add(s);

        int               rowCount      = map.size();

        // Reused for every test entry; each pass overwrites all rowCount slots.
        int[]             cosineSims    = new int[rowCount];

        int testRecordCount = testMap.size();
        double correctRecords=0;
        
        for (Map.Entry<String,int[]> entry : testMap.entrySet()) {

            int[] kwVector = entry.getValue();

            Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
            Map<String, Integer> resWebsites = new LinkedHashMap<>(); //Storing sorted list

            int result_label=-1;
            int iter=0;

            for(int[] res : map.values()) 
            {
                // Any failure while scoring a row, such as a stored vector shorter than the query,
                // scores that row 0 so positions stay aligned with websiteList.
                try
                {
                    int dotProduct = 0;

                    // Vectors are unit length times 1e4, so the sum is about the cosine times 1e8
                    // and stays within int range; index 0 is left out of the sum.
                    for (int i = 1; i < kwVector.length; i++) 
                        dotProduct += kwVector[i] * res[i];

                    cosineSims[iter] = dotProduct;
                    iter++;

                } 
                catch(Exception e) 
                {
                // no probelm
                    cosineSims[iter]=0;
                    iter++;
                }
            }

            // findKthLargest reorders its array, so it works on a copy and cosineSims keeps row
            // order.
            int[] copied =  new int[rowCount];

            for(int j = 0; j < rowCount; j++)
                copied[j]  = cosineSims[j];

            // Score of the k-th best row; every row scoring at least this much votes, so ties can
            // add voters beyond k. E.g. scores 9,7,7,3 with k=2 give 7 and three voters.
            int nlargest = findKthLargest(copied, neighbours);

            int count_1=0;
            int count_0=0;

            /**
                * Finding Top k Neighbours
                */ 

            if(nlargest == 0)
            {
                // When the k-th score is 0, only rows scoring above 0 vote, which leaves out
                // zero-scored and failed rows.
                int loopIter = rowCount;

                while(--loopIter >= 0)
                {
                    int insideVal  = cosineSims[loopIter];

                    if(insideVal > nlargest){
                        yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                    
                        // A key counts for "1" only if its label is exactly "1"; every other label
                        // is counted as 0.
                        if(websiteList.get(loopIter).split("-",2)[1].equals("1"))
                            count_1++;
                        else
                            count_0++;
                    }
               }
            }

            else
            {
                int loopIter = rowCount;

                while(--loopIter >= 0)
                {
                    int insideVal  = cosineSims[loopIter];

                    if(insideVal >= nlargest){
                        yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                    
                        if(websiteList.get(loopIter).split("-",2)[1].equals("1"))
                            count_1++;
                        else
                            count_0++;
                    }
                }
            }
            // Majority wins; a tie goes to the label of the single highest-scoring voter, found by
            // sorting voters by score, highest first.
            if(count_1 > count_0)
                result_label=1;
            else if(count_0 > count_1)
                result_label=0;
            else
            {
                /**
                    * Sorting K set of websites into descending order
                    */

                resWebsites = yetToSortResWebsites.entrySet()
                .stream()
                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                LinkedHashMap::new));

                result_label= Integer.parseInt(resWebsites.keySet().toArray()[0].toString().split("-",2)[1]);        
            }

            /**
                * Evaluation
                */ 

            if(result_label == Integer.parseInt(entry.getKey().split("-",2)[1]))
            { 
                correctRecords++;
            }
        }

        // With no held-out rows this is 0/0, which is NaN in double arithmetic and is reported as
        // -1.
        accuracy  = ((correctRecords)/(testRecordCount))*100;
        // Locale.ROOT keeps "." as the decimal mark so Double.valueOf can parse the formatted
        // text; e.g. 66.6666 becomes 66.67.
        DecimalFormat df =new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if(Double.isNaN(accuracy)){
            return -1d;
        }                  
        return Double.valueOf(df.format(accuracy));
    }
    
    /**
     * Per-label accuracy for the multi-label use case: holds out every tenth entry as predict
     * does, then for each held-out entry and each label in requiredLabelList predicts the label
     * value by exact-vector match or neighbour vote. Returns one percentage per label, indexed
     * like requiredLabelList, with -1 where nothing was held out; type_length and
     * requiredLabelList must already be set.
     */
    public static double[] template_category_predict(HashMap<String,int[]> map,HashMap<String,int[]> testMap,int neighbours){

    	double[] accuracy = new double[type_length];  

        int count =0;
        HashMap<String, int[]> mapClone = new HashMap<String, int[]>(map);
        
        for (Map.Entry<String,int[]> entry : mapClone.entrySet()) {
            
            count++;

            if(count%10 == 0){
                testMap.put(entry.getKey(), entry.getValue());
                map.remove(entry.getKey());
            }
        }

        Set<String>       websiteSet         = map.keySet();
        List<String>      websiteList        = new ArrayList<>(websiteSet.size()); 

        for(String s:websiteSet)
            websiteList.add(s);

        int               rowCount      = map.size();

        int[]             cosineSims    = new int[rowCount];

        int testRecordCount = testMap.size();
        double[] correctRecords = new double[type_length];
        
    // Evaluating each held-out test record for every label
        for (Map.Entry<String,int[]> entry : testMap.entrySet()) 
        {
        	

            // The full scan over map is repeated for each label, because an exact match may end
            // the scan early for one label but not for another.
            for (int ind=0; ind<type_length;ind++)
        	{
            int flag=0;
            int[] kwVector = entry.getValue();

            Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
            Map<String, Integer> resWebsites = new LinkedHashMap<>(); //Storing sorted list

            int iter=0;

            for(int[] res : map.values()) 
            {
            	
                int dot_flag=0;
                try
                {
                    int dotProduct = 0;
                    
                    for (int i=1;i<kwVector.length;i++) 
                        dotProduct += kwVector[i] * res[i];
                    
                    // Scores above 95000000 (a cosine of about 0.95 at this scale) get a
                    // component-by-component check; an identical stored vector whose value for
                    // this label agrees with the test entry counts as correct at once and stops
                    // the scan.
                    if(dotProduct>95000000){

                    	for(int k=0;k<res.length;k++)
                    	{
                    		if(kwVector[k] != res[k]){
                    			dot_flag=1;
                    			break;
                    		}
                    	}
                    	
                    	// An identical vector with a different value for this label does not end
                    	// the search; scanning and the neighbour vote go on.
                    	if(dot_flag==0)
                    	{
                    		JSONObject websiteListJSON = new JSONObject(websiteList.get(iter).split("-",2)[1]);
                    		JSONObject entryJSON = new JSONObject(entry.getKey().split("-",2)[1]);
                    		
                    		if(websiteListJSON.getString(requiredLabelList.get(ind)).equals(  entryJSON.getString(requiredLabelList.get(ind)) ))
                    		{
                    			correctRecords[ind]++;
                    			flag=1;
                    			break;
                    		}
                    	}
                   }

                    cosineSims[iter] = dotProduct;
                    iter++;

                } 
                catch(Exception e) 
                {
                // no probelm
                    cosineSims[iter]=0;
                    iter++;
                }     
            }

            // The neighbour vote runs only when no exact match decided the label; after an early
            // break cosineSims is only partly filled.
            if(flag==0)
            {
            int[] copied =  new int[rowCount];


            for(int j = 0; j < rowCount; j++)
                copied[j]  = cosineSims[j];
            
          
            int nlargest = findKthLargest(copied, neighbours);
            

            /**
                * Finding Top k Neighbours
                */ 

            if(nlargest == 0)
            {
                // Same selection as in predict: above 0 when the k-th score is 0, otherwise at or
                // above the k-th score.
                int loopIter = rowCount;

                while(--loopIter >= 0)
                {
                    int insideVal  = cosineSims[loopIter];

                    if(insideVal > nlargest){
                        yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
              
                    }
               }
            }

            else
            {
                int loopIter = rowCount;

                while(--loopIter >= 0)
                {
                    int insideVal  = cosineSims[loopIter];

                    if(insideVal >= nlargest){
                        yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                    }
                }
            }

            /**
                * Sorting K set of websites into descending order
                */
            resWebsites = yetToSortResWebsites.entrySet()
            .stream()
            .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
            LinkedHashMap::new));
            
            /**
                * Finding the Top K neighbour technician
                */
           
     
            Map<String, Integer> technicianCountMap = new LinkedHashMap<>();//HashMap for keeping records of technician count
            Map<String, Integer> sortedTechnicianCountMap = new LinkedHashMap<>();//HashMap for storing sorted records 
            
            // Each voter adds one to the count of its value for this label.
            for(String s:resWebsites.keySet())
            {
            	JSONObject sJSON= new JSONObject(s.split("-",2)[1]);
            	String technician=sJSON.getString(requiredLabelList.get(ind));
            	
            	if(technicianCountMap.containsKey(technician))
            	{
            		int counter = technicianCountMap.get(technician);
            		counter++;
            		technicianCountMap.put(technician, counter);
            	}
            	else technicianCountMap.put(technician,1);
            }
            
            // Sorting is stable, so equal counts keep the order in which the values first appeared
            // among the score-sorted voters, and the first such value wins a tie.
            sortedTechnicianCountMap = technicianCountMap.entrySet()
            		.stream()
            		.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
            		.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
            				LinkedHashMap::new));
            
            // The value with the most votes is the prediction for this label.
            String predicted_value = sortedTechnicianCountMap.keySet().toArray()[0].toString();
            
            JSONObject entryJSON = new JSONObject(entry.getKey().split("-",2)[1]);
            
            if(predicted_value.equals(entryJSON.getString(requiredLabelList.get(ind)))) {
                    correctRecords[ind]++;
            }
            
        	}
        }
        }

        /**
         * Evaluation
         */ 

        DecimalFormat df =new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double[] res=new double[type_length];
       
        for(int ind=0;ind<type_length;ind++)
        {
        	// Every label is divided by the same count of held-out entries, e.g. 3 correct of 4
        	// gives 75.0.
        	accuracy[ind]  = ((correctRecords[ind])/(testRecordCount))*100;
         
        	if(Double.isNaN(accuracy[ind])){
        		res[ind]=-1d;
        	}   
        	else res[ind]= Double.valueOf(df.format(accuracy[ind]));
        }
               
        return res;
    }

    /**
     * Answers each query in data's input list against the model saved under modelId and returns a
     * JSON array with one object per answered query, followed by an object holding queryTime.
     * Queries that fail to parse as JSON in the Standard and other use cases are skipped and get
     * no object; an empty query gets Result "UNKNOWN".
     */
    public static QueryResponse runModel(WVCSData data, WVCSNLPParameters wvcsnlpParams, String modelId)  throws MLException, IOException {

        Long startTime=System.currentTimeMillis();
        List<String> queryList = data.getInputList();
        JSONArray     resJSONArray = new JSONArray();
        
    
       if(wvcsnlpParams.getUsecaseName().equals("multi"))
        {
    	   // The multi use case takes its label names from the parameters, and type_length follows
    	   // their count.
    	   requiredLabelList =wvcsnlpParams.getRequiredLabels();
           
           if(requiredLabelList==null)
           {
        	   throw new MLException(StatusCode.BAD_REQUEST, "requiredLabelList not found", null);
           }
           else type_length= requiredLabelList.size();
        }

        // Drops the header query before the loop.
        if(data.getColumnNameSpecified())
            queryList.remove(0);

        int neighbours = wvcsnlpParams.getNearestNeighbours();
        int topk= wvcsnlpParams.getTopK();
        String mapModelPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.MAPMODEL.getName();
        String vocabPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.VOCABMAP.getName();

        // Loads the map saved by createModel; it must hold at least one entry, since the vector
        // length is read from the first key.
        HashMap<String, int[]> model = (HashMap<String, int[]>)KryoWrapper.fileToObject(mapModelPath, HashMap.class);
        HashMap<String, double[]> vocabMap = null;
  
        // This local vocabMap hides the static field; only the default use case reads it from
        // disk.
        if(wvcsnlpParams.getUsecaseName().equals("default"))
        	 vocabMap = (HashMap<String, double[]>)KryoWrapper.fileToObject(vocabPath, HashMap.class);
        
        Set<String>        websiteSet         = model.keySet();
        List<String>      websiteList        = new ArrayList<>(websiteSet.size()); 

        for(String s:websiteSet)
            websiteList.add(s);

        int               vectorDim     = model.get(websiteList.get(0)).length;
        int               rowCount      = model.size();
        int[]             cosineSims    = new int[rowCount];
        boolean filter = wvcsnlpParams.getFilter();
       
        String subject=null,desc=null;

        /**
         * Iterating the queryList and predicting
         */
        for(String queryString : queryList)
        {
            String result_label  = null;
            double confidence  = 0;
            int flag=0;
            String type = null;
            JSONObject resultJSONObject =new JSONObject();

            Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
            Map<String, Integer> resWebsites           = new LinkedHashMap<>(); //Storing sorted list

            // The zero vector is only a placeholder: every path below replaces it, and null means
            // the query cannot be scored.
            int[] kwVector  =  new int[vectorDim];

            if(queryString == null || queryString.isEmpty()){
                kwVector = null;
            }
            else
            {
            	// Default queries are plain text; with the saved vocab map the vector is the
            	// average of the stored vectors of its lemmas found there (stop words included),
            	// and null when none is found.
            	if(wvcsnlpParams.getUsecaseName().equals("default"))
                	kwVector = getNormalizedVector(queryString, false, false,vocabMap);
            	
            	else if(wvcsnlpParams.getUsecaseName().equals("Standard"))
                {
            		String id = null;

                        // Standard queries carry "id", "text" and an optional "type"; the id is
                        // echoed as ID and the type feeds the filter below.
                        try{
                        	JSONObject jobj = new JSONObject(queryString);
                        	id = jobj.get("id").toString();
                        	desc = jobj.getString("text");
                            type = jobj.optString("type", "");
                        }
                        catch (Exception e){
                            // no problem
                            continue;
                        }

                        kwVector = getNormalizedVector(desc, false, false,null);
                        resultJSONObject.put("ID",id);
                }
            	
            else {
            	String totalText=null;
            	JSONObject jobj = null;
            	
            	 try{
                     jobj = new JSONObject(queryString);
                 }
                 catch(Exception e){
                     //no problem
                     continue;
                 }
            	 
            	 // A missing or non-string subject or description throws out of runModel, while
            	 // non-JSON text only skips the query.
            	 subject = jobj.getString("subject");
            	 desc = jobj.getString("description");
            	 resultJSONObject.put("ID",jobj.get("id"));
            	 
            	if(subject != null && !subject.isEmpty())
                    totalText = subject;

                if(desc != null && !desc.isEmpty())
                    totalText = totalText == null ? desc : totalText+" "+desc;
            	
            	kwVector = getNormalizedVector(totalText, false, true,null); 
            	
            	
            	}
            }
            
            if(kwVector!=null)
        	{
        	/**
             * Cosine similarity calculations are done at this step
             */
            int iter =0;
    
	        // model.values() iterates in the same order as the keySet that websiteList was built
	        // from, so iter pairs each score with its key.
	        for(int[] res : model.values()) 
	        {
	        	int dot_flag=0;
	            try {
	                int dotProduct = 0;
	                
	                for (int i = 1; i < kwVector.length; i++)
	                    dotProduct += kwVector[i] * res[i];
	                
	                // The exact-match check is skipped for Standard; for the others a score above
	                // 93000000 is compared component by component.
	                if(!wvcsnlpParams.getUsecaseName().equals("Standard"))
	                {
	                
		                if(dotProduct > 93000000)
	                    {
	                    	for(int k=0;k<res.length;k++)
	                    	{

	                    		if(kwVector[k] != res[k]){

	                    			dot_flag=1;
	                    			break;
	                    		}
	                    	}
	                    	

	                    	if(dot_flag==0)
	                    	{
	                    		// An identical stored vector sets confidence 100 and flag, which
	                    		// later skips the vote in the default use case; for default the
	                    		// first matching row's label becomes Result.
	                    		confidence=100;
	                            flag=1;
	                            
	                            if(wvcsnlpParams.getUsecaseName().equals("default") && !resultJSONObject.has("Result"))
	                            resultJSONObject.put("Result",websiteList.get(iter).split("-",2)[1]);
	                    	}
	                    }
	                    
	                } 
	                // With filter on, Standard rows whose type differs from the query's score 0,
	                // which keeps them out of the results unless the k-th best score is negative.
	                // A key with an empty type has no second part, so the lookup throws and the
	                // catch scores it 0.
	                if(wvcsnlpParams.getUsecaseName().equals("Standard") && filter)
	                {
	                    String sourceType=websiteList.get(iter).split("-")[1].trim();

	                    if(sourceType.equals(type))
	                        cosineSims[iter] = dotProduct;
	                    else cosineSims[iter] = 0;
	                }

	                else
	                   
	                    cosineSims[iter] = dotProduct;

	                iter++;

	            } 
	            catch(Exception e) 
	            {
	            // no probelm
	            	
	                cosineSims[iter]=0;
	                iter++;
	            }
	            
	            
	          
	        }
	
	        
	        int[] copied =  new int[rowCount];
	
	        /**
	         * Copying the similarities, since finding the k-th largest reorders the array
	         */ 
	
	        for(int j = 0; j < rowCount; j++)
	            copied[j]  = cosineSims[j];
	
	            // qualifier_value reuses the copy: quickselect only reorders it, so its largest
	            // value is still the top score. That top score must reach distanceThreshold times
	            // 1e8, e.g. 0.8 needs at least 80000000, or the Result is "UNKNOWN".
	            int nlargest = findKthLargest(copied, neighbours);
	            // For finding the maximum similarity
	            int qualifier_value=findKthLargest(copied,1);
	            
	       /**
	         * Condition for distance threshold
	         */
	            	
	           if(qualifier_value >= wvcsnlpParams.getDistanceThreshold()*1E08   )
	            {
                if(wvcsnlpParams.getUsecaseName().equals("default"))
                {
	            // An exact match found above already fixed Result at confidence 100, so the vote
	            // runs only without one.
	            if(flag==0)
	            {
	            	 int count_1=0;
	                 int count_0=0;
	                /**
	                 * Finding Top k Neighbours
	                 */ 
	
	                 int loopIter = rowCount;
	
	                        while(--loopIter >= 0)
	                        {
	                            int insideVal  = cosineSims[loopIter];
	
	                            if(nlargest == 0 ? (insideVal > nlargest) : (insideVal >= nlargest))
	                           {
	                               yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
	
	                                if(websiteList.get(loopIter).split("-",2)[1].equals("1"))
	                                    count_1++;
	                              
	                                else
	                                    count_0++;
	                            
	                                
	                            }
	
	                        }
	                      
	                        // Ties at the k-th score can bring in more than k voters. The divisor
	                        // of this query grows to match, so confidence stays at or below 100.
	                        int voters = Math.max(neighbours, count_1+count_0);
	                      
	                    // E.g. k=5 with 4 votes for "1" and 1 for "0" gives "1" at 80; a 2 to 2
	                    // tie gives the best voter's label at 50.
	                    if(count_1 > count_0)
	                    {
	                    	result_label="1";
	                    	confidence=((count_1*1.0)/voters)*100;
	                    		
	                    }
	                    	
	                    else if(count_0 > count_1)
	                    {
	                    	result_label="0";
	                    	confidence=((count_0*1.0)/voters)*100;
	                    }
	                   
	                    else
	                    {
	                        /**
	                         * Sorting K set of websites into descending order (only incase of a tie)
	                         */
	
	                        resWebsites = yetToSortResWebsites.entrySet()
	                        .stream()
	                        .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
	                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
	                        LinkedHashMap::new));
	
	                        result_label= resWebsites.keySet().toArray()[0].toString().split("-",2)[1];
	                        confidence=50;
	                    }
	
	                    resultJSONObject.put("Result",result_label);
	                }
	
	           //****************** Result Json Formatting ********************

            DecimalFormat df =new DecimalFormat("#.##");
            // Written as text with up to two decimals in the default locale's number format, also
            // when an exact match set 100.
            resultJSONObject.put("Confidence",df.format(confidence));
                    
                         

                }
                else if(wvcsnlpParams.getUsecaseName().equals("Standard"))
                {
                    // Standard answers are a JSON object mapping each selected row's id to its
                    // score text.
                    JSONObject tmpObject = new JSONObject();

                    int loopIter = rowCount;
                    
                    // Rows are visited from the last index down, not by score, and the loop stops
                    // once topk distinct ids are in the object; a later row with an id already
                    // present replaces its score.
                    while(--loopIter >= 0)
                    {
                        int insideVal  = cosineSims[loopIter];

                        // Same selection as the vote: rows above 0 when the k-th score is 0,
                        // otherwise rows at or above it.
                        if(nlargest == 0 ? (insideVal <= nlargest) : (insideVal < nlargest))
                            continue;

                        // The id is the key text before the first "-".
                        String keyStr = websiteList.get(loopIter).split("-")[0];

                        // The score is the cosine (score / 1e8) cut to three decimals. Example:
                        // 87654321 gives "0.876".
                        tmpObject.put(keyStr, String.format(Locale.ROOT, "%.3f", Math.floor(insideVal / 1E05) / 1000));
                        
                        if(tmpObject.length() >= topk)
                        	break;
                        
                    }
                    
                    resultJSONObject.put("Result", tmpObject);
                    
                }
            else{ // Use case 3
            	
                // Use case 3 ranks every selected row by score before counting label values, so
                // tie order among counts follows the best-scoring voters.
                int loopIter = rowCount;
                
                while(--loopIter >= 0)
                {
                    int insideVal  = cosineSims[loopIter];

                    if(nlargest == 0 ? (insideVal > nlargest) : (insideVal >= nlargest))
                       yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                    
                }
                
                resWebsites = yetToSortResWebsites.entrySet()
                                        .stream()
                                        .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                        LinkedHashMap::new));
            // One array per label, named "<label>_Result", listing up to topk values in order of
            // how many neighbours carry them; e.g. votes A, A, B with topk 1 give ["A"].
            for(int ind=0;ind<type_length;ind++)
            {
                Map<String, Integer> technicianCountMap = new LinkedHashMap<>();//HashMap for keeping records of technician count
                Map<String, Integer> sortedTechnicianCountMap = new LinkedHashMap<>();//HashMap for storing sorted records 
                
                for(String s:resWebsites.keySet())
                {
                	// Each key's JSON part must contain every requested label as a string, or
                	// getString throws.
                	JSONObject sJSON= new JSONObject(s.split("-",2)[1]);
                	String technician=sJSON.getString(requiredLabelList.get(ind));
                	
                	if(technicianCountMap.containsKey(technician))
                	{
                		int count = technicianCountMap.get(technician);
                		count++;
                		technicianCountMap.put(technician, count);
                	}
                	else technicianCountMap.put(technician,1);
                }
                
                sortedTechnicianCountMap = technicianCountMap.entrySet()
                		.stream()
                		.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                		.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                				LinkedHashMap::new));
                
                JSONArray topk_neighbors = new JSONArray();
               
                for (Map.Entry<String, Integer> entry : sortedTechnicianCountMap.entrySet()) 
                {	
                  String key = entry.getKey();
                  topk_neighbors.put(key);
                  if(topk_neighbors.length()>=topk)
                	  break;
                }
                
                String resultKey = requiredLabelList.get(ind) +"_Result";
                resultJSONObject.put(resultKey,topk_neighbors);
            }
        	}
	            }
            else{
                // The best score missed the distance threshold.
                resultJSONObject.put("Result", "UNKNOWN");
            }
        	}
             else{
                // Empty query, or text that produced no vector.
                resultJSONObject.put("Result", "UNKNOWN");
            }
            
            resJSONArray.put(resultJSONObject);
                
        }
        
        // Clears the labels set for the multi use case so a later call starts without them.
        requiredLabelList=null;
        Long endTime=System.currentTimeMillis();
        
        JSONObject time = new JSONObject();
        
        time.put("queryTime", endTime-startTime);
        // The timing object is always the last array element, after all query results.
        resJSONArray.put(time);
        String result = resJSONArray.toString();

        QueryResult queryResult=new QueryResult();
        queryResult.setResultString(result);
        return queryResult;
    }

    /**
     * Turns text into an int vector of unit length scaled by 1e4: the text is cleaned, lowercased
     * and stripped of punctuation, split into lemmas or noun phrases, stop words are dropped, and
     * a vector is looked up for the remaining text or averaged from queryVocabMap. Returns null
     * when nothing usable remains.
     */
    public static int[] getNormalizedVector(String description, boolean enableVocabMap, boolean extractKeywords,HashMap<String, double[]> queryVocabMap) throws MLException
    {
        description  = NLPUtils.cleanText(description);
        description  = description.toLowerCase().replaceAll(PUNCTUATIONS, SPACE_DELIMITER);

        // Text that cleans to empty gives no vector.
        if(description == null || description.isEmpty())
            return null;

        List<String> keywords     = new LinkedList<>();
        double[]     kwVector     = null;

        if(!extractKeywords)
        {
        	TextProcessor textprocessor = TextProcessor.setText(description.trim()).doLemmatization().process();
			
			for(String lemma : textprocessor.getLemmas())
				keywords.add(lemma);
			
			// The lemma list itself keeps stop words; only the joined description loses them.
			description = removeStopwords(keywords, reopen_approval_stopwords);

        }
        
        else{
	        keywords = Keyword.extractAllNounPhrases(description);
	        // Noun phrases are checked against stopWords as whole strings, so a phrase is dropped
	        // only if it equals a listed entry.
	        description = removeStopwords(keywords, stopWords);
        }

        if(keywords == null || keywords.isEmpty())
            return null;

        // When every keyword was a stop word, keywords longer than two characters are used anyway,
        // each followed by a space; e.g. ["a","is","about"] with all three listed gives "about ".
        if(description == null || description.isEmpty()){

            for(String s : keywords){
                if(s.length()>2)
                    description += s+" ";
            }

        }
         
         if (enableVocabMap)
        {
            // Splitting on single spaces stores one entry per word of the stop-word-free text; a
            // repeated word overwrites its entry.
            String[] clean_splits = description.split(" ");

            for (String cs : clean_splits)
            {
                double[] vocab_vec = Word2Vec50D.getVector(cs);
                vocabMap.put(cs, vocab_vec);
            }
        }

        // Two or more found vectors are averaged by MathUtils.vectorAvg, one is used as is, and
        // none gives null; keywords are trimmed before lookup.
        if(queryVocabMap!=null)
        {
        	LinkedList<double[]> vectors = new LinkedList<>();
        	
        	 for(String word : keywords)
        	 {
        		 double[] vector = queryVocabMap.get(word.trim());
        		
        		 if (vector != null)
                     vectors.add(vector);
        	 }
        	 
        	 if (vectors.size()==0) kwVector = null;
        	 else if (vectors.size()==1) kwVector = vectors.get(0);
        	 else kwVector = MathUtils.vectorAvg(vectors);
        	
        }
        else kwVector = Word2Vec50D.getVector(description);

        


      
        // Scaling: [3,4] has norm 5 and becomes [6000,8000], whose dot product with itself is
        // 100000000; the cast truncates toward zero, so scores of unit vectors sit at or just
        // under 1e8. A zero vector divides 0 by 0, and casting NaN to int gives 0, so it yields
        // all zeros.
        if(kwVector != null)
        {
            double norm = 0;
            
            for (int i = 0; i < kwVector.length; i++) 
                norm += kwVector[i]  *kwVector[i];
        
            norm = Math.sqrt(norm);

            int vec[] = new int[kwVector.length];
            
            for (int i = 0; i < vec.length; i++) 
                vec[i] = (int)((kwVector[i] / norm) * 1e4);

            return vec;
        }

        return null;
    }

    /***
    * Helper functions 
    */ 

    public static int findKthLargest(int[] nums, int k) 
    {
        // Quickselect: returns the k-th largest value by seeking the value that would sit at index
        // length-k in ascending order, narrowing the range to one side of each pivot; e.g. [3,1,5]
        // with k=1 targets index 2 and returns 5. nums must be non-empty and is reordered in
        // place.
        int start = 0;
        int end = nums.length - 1;
        int index = nums.length - k;
        
        while (start < end) 
        {
            int pivot = partition(nums, start, end);
            
            if (pivot < index)
                start = pivot + 1;
            else if (pivot > index)
                end = pivot - 1;
            
            else return nums[pivot];
        }
        
        return nums[start];
    }

    /**
     * Uses nums[start] as the pivot, moves values not above it to the left and larger ones to the
     * right, then swaps the pivot into its final place and returns that index; e.g. [3,1,5]
     * becomes [1,3,5] and returns 1.
     */
    private static int partition(int[] nums, int start, int end) 
    {
        int pivot = start;
        
        while (start <= end) 
        {
            // Values equal to the pivot stay on the left side.
            while (start <= end && nums[start] <= nums[pivot]) 
                start++;
            
            while (start <= end && nums[end] > nums[pivot]) 
                end--;
            
            if (start > end) break;
        
            int temp = nums[start];
            nums[start] = nums[end];
            nums[end] = temp;
        }
        
        // end now points at the last value not above the pivot, which is where the pivot belongs.
        int temp = nums[end];
        nums[end] = nums[pivot];
        nums[pivot] = temp;
        
        return end;
    }

    /**
     * Stopwords Related
     */ 
    
     public static List<String> initializeStopWords()throws IOException
    {
        // Reads stopwords.txt from the resource folder, one entry per line, kept exactly as read
        // with no trimming or lowercasing.
        String stopwordPath  = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords.txt";

        File  stopwordFile   = new File(stopwordPath);
        List<String> stopwordList = new ArrayList<String>();

        BufferedReader br;
        br = new BufferedReader(new FileReader(stopwordFile));

        String line = null;

        while((line = br.readLine()) != null)  stopwordList.add(line);
        
        br.close();

        return stopwordList;
    }
	public static List<String> initialize_reopen_approval_StopWords()throws IOException
	    {
	        // Same format as initializeStopWords, read from stopwords_reopen.txt.
	        String stopwordPath  = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords_reopen.txt";

	        File  stopwordFile   = new File(stopwordPath);
	        List<String> stopwordList = new ArrayList<String>();

	        BufferedReader br;
	        br = new BufferedReader(new FileReader(stopwordFile));

	        String line = null;

	        while((line = br.readLine()) != null)  stopwordList.add(line);
	        
	        br.close();

	        return stopwordList;
	    }

    
    /**
     * Joins the items not found in stopwordList with single spaces; matching is exact and
     * case-sensitive, and an empty result is the empty string.
     */
    public static String removeStopwords(List<String> text, List<String> stopwordList)
    {
        StringBuilder sb = new StringBuilder();

        for (String s : text)
        {
            if(stopwordList.contains(s))      continue;
            sb.append(s+" ");
        }

        return sb.toString().trim();
    }
}
