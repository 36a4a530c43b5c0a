/*
 * Trains, checks, edits and queries a nearest-neighbour model that suggests technicians for
 * tickets. The model is a HashMap from "id-technician" keys to int vectors, saved with Kryo in a
 * zipped model folder that FileStorageHandler fetches and persists. createModel turns each JSON
 * row into a vector on a shared thread pool, merges the vectors with any stored map, writes the
 * map, then calls predict to score a held-out tenth. runModel scores query text against the stored
 * map and ranks technicians by how often they appear among the closest rows. Both predict and
 * runModel pick those rows through findKthLargest, while removeItems deletes keys and publishes a
 * cache-expiry notice.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSAgentPrediction {

    private static final Logger LOGGER = Logger.getLogger(WVCSAgentPrediction.class.getName());
    /**
     * Regex for one ASCII punctuation character; runModel replaces each match with a space, so
     * words joined by punctuation come apart.
     */
    private static final String PUNCTUATIONS = "\\p{Punct}";
    public static final String EMPTY_STRING = "";
    public static final String SPACE_DELIMITER = " ";

    /**
     * Must hold a list before runModel runs, because removeStopwords calls contains on it;
     * initializeStopWords builds such a list.
     */
    protected static List<String> stopWords;
    protected static LinkedHashMap<String, double[]> word2vec;

    /**
     * Shared by every createModel call for vector extraction, sized to half the available
     * processors and at least one: 8 processors give 4 threads, 1 processor gives 1.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));

    /**
     * Removes the given entries from the stored map model.
     *
     * @param modelKey key of the model to update
     * @param siteList keys of the entries to remove
     * @return JSON object with the remaining record count
     * @throws com.norvatia.ml.wrapper.exception.MLException
     */
    public static JSONObject removeItems(ModelKey modelKey, List<String> siteList) throws MLException {

        // The model must be fetched and unzipped before the map file can be read; the folder is
        // zipped again and persisted at the end, so edits reach storage only after both of those
        // steps.
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
        String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
        FileUtils.unzipFolder(modelDir + ".zip", modelDir);

        String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();
        // Keys have the id-technician form that createModel builds, so siteList entries must match
        // that form; entries with no matching key are ignored by remove.
        HashMap<String, int[]> existingModel = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath, HashMap.class);

        for (String s : siteList) {
            existingModel.remove(s);
        }
        // Written before zipping so that the rebuilt archive holds the reduced map.
        KryoWrapper.objectToFile(mapPath, existingModel);

        // Counted after removal, e.g. 100 stored entries and 3 matching keys leave 97.
        int recordCount = existingModel.size();
        // Notify that the cached model is stale
        Redis.getCluster().publish("wvcs.cache.expiry.notification", modelKey.getModelId());

        String modelId = modelKey.getModelId();
        String userId = modelKey.getZUID();

        // ZIP Model path
        FileUtils.zipFolder(modelDir, modelDir + ".zip");
        impl.persistModel(modelId, userId);

        return new JSONObject().put("recordCount", recordCount);
    }

    /**
     * Returns modelId, recordCount (size of the saved map, held-out rows included), Accuracy from
     * predict and trainingTime in milliseconds; throws BAD_REQUEST when the training file path
     * does not exist.
     */
    public static JSONObject createModel(ModelKey modelKey, WVCSData data, WVCSAPParameters wvcsParams) throws MLException, IOException {

        Long startTime = System.currentTimeMillis();
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        // The data zip is fetched and unzipped first; the model fetch is tried on its own below so
        // that a missing model does not stop training.
        impl.fetchData(modelKey.getModelId(), modelKey.getZUID());
        //Downloaded the data 
        String dataDirectory = MLFiles.getModelDataFolderPath(modelKey.getModelId());
        FileUtils.unzipFolder(dataDirectory + ".zip", dataDirectory);
        // Gets the map model file path 
        String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
        String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();

        HashMap<String, int[]> existingModel = null;

        // Any MLException here leaves existingModel null, which sends training down the
        // fresh-model branch and overwrites the map file at mapPath.
        try {
            //Downloaded the model 
            impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
            FileUtils.unzipFolder(modelDir + ".zip", modelDir);

            //Already existing model object from map model file
            existingModel = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath, HashMap.class);
        } catch (MLException e) {
            // No existing model; a new one is created below
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        int recordCount = 0;
        HashMap<String, int[]> model = new HashMap<>();
        // Starts empty and receives the rows that predict holds out.
        HashMap<String, int[]> testmodel = new HashMap<>();

        if (FileUtils.isExist(data.getFilePath())) {
            //unzipping each file
            String tempFolderPath = MLFiles.getTempTrainFolderPath();
            // Every file in the training zip is unpacked into the temp train folder and read as
            // one JSON object per line.
            FileUtils.unzipFolder(data.getFilePath(), tempFolderPath);
            File fileFolder = new File(tempFolderPath);
            File[] listFiles = fileFolder.listFiles();

            for (File f : listFiles) {
                BufferedReader br = new BufferedReader(new FileReader(f));
                if (data.getColumnNameSpecified()) {
                    br.readLine();  // Removes first line, as it just contains column names.
                }

                // One map per file: a repeated id-technician key replaces the earlier future, so
                // the last row with that key wins within a file, and across files model.put also
                // keeps the later vector.
                HashMap<String, Future<int[]>> futures = new HashMap<>();
                String row = null;
                String id = null;
                String technician = null;
                while ((row = br.readLine()) != null) {
                    if (row.isEmpty()) 
                        continue;
                    
                    try {
                        // Rows that fail to parse or lack id or technician throw here and are
                        // dropped by the catch below.
                        JSONObject jobj = new JSONObject(row);
                        id = jobj.getString("id");
                        technician = jobj.getString("technician");
                        
                        // predict and runModel read the technician back as the text after the
                        // last "-", so this key format has to be kept; an id may hold "-".
                        String index = id + "-" + technician;
                        
                        // The raw row goes to VectorExtractionTask on the shared pool; results are
                        // collected only after the whole file is submitted, so the rows of one
                        // file are processed in parallel.
                        Callable<int[]> task = new VectorExtractionTask(row);
                        futures.put(index, executorService.submit(task));
                    } catch (Exception e) {
                        // Do nothing, the JSON object created out of the row should have TECHNICIAN key.
                        // or else the row is irrelevant for us.
                    }

                }

                // Blocks on each future in turn; a null vector or a failed task leaves that key
                // out of the model.
                futures.forEach((k, v) -> {
                    try {
                        if (v.get() != null) {
                            model.put(k, v.get());
                        }
                    } catch (Exception e1) {
                        // Rows whose vector extraction failed are skipped
                    }
                });
                br.close();
            }
            // deleting extracted files
            FileUtils.deleteDirectory(tempFolderPath);

            // Train the model
            int neighbours = wvcsParams.getNearestNeighbours();
            boolean isMultiLabelData = wvcsParams.isMultiLabelData();
            String delimiter = data.getDelimiter();
            
            double accuracy = 0.0;
            // Incoming rows replace stored rows with the same key, and recordCount is the merged
            // size: 500 stored plus 60 new with 10 shared keys gives 550.
            if (existingModel != null) {
                existingModel.putAll(model);
                KryoWrapper.objectToFile(mapPath, existingModel);
                recordCount = existingModel.size();
               accuracy =  predict(existingModel, testmodel, neighbours, isMultiLabelData, delimiter);
            } else {
                KryoWrapper.objectToFile(mapPath, model);
                recordCount = model.size();
               // Same order as above: write and count first, because predict removes the held-out
               // rows from model.
               accuracy =  predict(model, testmodel, neighbours, isMultiLabelData, delimiter);
            }

            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();

            // ZIP Model path
            FileUtils.zipFolder(modelDir, modelDir + ".zip");
            // Zipped after the map file is written, so the persisted archive holds the merged or
            // new map.
            impl.persistModel(modelId, userId);

            Long endTime = System.currentTimeMillis();
            return new JSONObject().put("modelId", modelKey.getModelId()).put("recordCount", recordCount).put("Accuracy", accuracy).put("trainingTime", endTime - startTime);
        } else {
            throw new MLException(StatusCode.BAD_REQUEST, "train data file not found", null);
        }

    }

    /**
     * Sets aside every tenth entry of map, in iteration order, into testMap, removing it from map,
     * then matches each test vector against the remaining rows. A test row counts as correct when
     * all its true technician ids appear among the ids of the three most frequent labels in its
     * neighbourhood. Returns the percentage rounded to two decimals, or -1.0 when there are no
     * test rows; both maps are changed.
     */
    public static double predict(HashMap<String, int[]> map, HashMap<String, int[]> testMap, int neighbours, boolean isMultiLabelData, String delimiter) {

        double accuracy = 0.0;
        // Method to split the original map into 10% test and 90% train data
        int count = 0;
        // Loop to clone and fill test data
        HashMap<String, int[]> mapClone = new HashMap<>(map);  // Copy, so entries can be removed from map while iterating
        // Example: 25 entries send counts 10 and 20 to testMap, leaving 23 for training; fewer
        // than 10 entries leave testMap empty.
        for (Map.Entry<String, int[]> entry : mapClone.entrySet()) {
            count++;
            if (count % 10 == 0) {
                testMap.put(entry.getKey(), entry.getValue());
                //remove it from map that we are using to train
                map.remove(entry.getKey());
            }
        }
        // end of logic to fill test data
        Set<String> websiteSet = map.keySet();
        // websiteList follows map's iteration order, and the later loop over map.values() walks
        // the same unchanged map, so slot iter of cosineSims belongs to websiteList.get(iter).
        List<String> websiteList = new ArrayList<String>(websiteSet.size());
        for (String s : websiteSet) {
            websiteList.add(s);
        }

        int rowCount = map.size();
        // Reused for each test row; every slot is rewritten because the loop visits all rowCount
        // values.
        int[] cosineSims = new int[rowCount];
        int testRecordCount = testMap.size();
        double correctRecords = 0.0;
        // test-Map is from train-map
        for (Map.Entry<String, int[]> entry : testMap.entrySet()) {
            // To Find the candidate agents
            int[] kwVector = entry.getValue();
            Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
            Map<String, Integer> resWebsites = new LinkedHashMap<>();
            int iter = 0;
            for (int[] res : map.values()) {
                try {
                    int dotProduct = 0;
                    // The dot product starts at index 1, so component 0 never adds to the score; a
                    // shorter res throws, and the catch records 0 for that row.
                    for (int i = 1; i < kwVector.length; i++) {
                        dotProduct += (kwVector[i] * res[i]);
                    }
                    cosineSims[iter] = dotProduct;
                    iter++;
                } catch (Exception e) {
                    cosineSims[iter] = 0;
                    iter++;
                }
            }
            // method to find nth largest
            int copied[] = new int[rowCount];
            // findKthLargest reorders its array, so a copy is passed to keep cosineSims aligned
            // with websiteList.
            for (int j = 0; j < rowCount; j++) {
                copied[j] = cosineSims[j];
            }
            // Threshold is the (neighbours+1)-th largest score: neighbours 2 and scores
            // [5,9,1,7,9] give 7, keeping the rows that score 9, 7 and 9; ties at the threshold
            // can keep more than neighbours+1 rows.
            int nlargest = findKthLargest(copied, neighbours + 1);
            // To find the Agents from k nearest neighbors
            if (nlargest == 0) {
                // When the threshold is 0, only strictly positive scores count, so rows with no
                // overlap are not all taken in; otherwise rows equal to the threshold are kept
                // too.
                int loopIter = rowCount;
                while (--loopIter >= 0) {
                    // put only if it is greater
                    int insideVal = cosineSims[loopIter];
                    if (insideVal > nlargest) {
                        yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                    }
                }
            } else{
                int loopIter = rowCount;
                while (--loopIter >= 0) {
                    // put only if it is greater or equal
                    int insideVal = cosineSims[loopIter];
                    if (insideVal >= nlargest) {
                        yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                    }
                }
            }
            // sorting the agents based on their similarity matching -- sort the map resWebsite 
            resWebsites
                    = yetToSortResWebsites.entrySet().stream()
                            .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                            (e1, e2) -> e2, LinkedHashMap::new));

            // To map Technician Names and their count.
            Map<String, Integer> technicianCountMap = new LinkedHashMap<String, Integer>();
            // Labels are counted whole here, before any splitting, so in multi-label data "a,b"
            // and "a" are separate entries; the toMap merge function is only called on duplicate
            // keys, which entries of one map cannot have.
            Map<String, Integer> sortedTechnicianCountMap = new LinkedHashMap<String, Integer>();
            for (String s : resWebsites.keySet()) {
                //technician
                String technician = s.substring(s.lastIndexOf("-") + 1);
                if (technicianCountMap.containsKey(technician)) {
                    int counter = technicianCountMap.get(technician);
                    counter += 1;
                    technicianCountMap.put(technician, counter);
                } else {
                    technicianCountMap.put(technician, 1);
                }
            }
            // Sorting them.
            sortedTechnicianCountMap
                    = technicianCountMap.entrySet().stream()
                            .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                            (e1, e2) -> e2, LinkedHashMap::new));
            
            Set<String> technicians = sortedTechnicianCountMap.keySet();
            List<String> top3Technicians = new ArrayList<>();
            int technicianCount = 0;
            // Takes up to three labels in descending count order; in multi-label mode each one is
            // split by delimiter, which String.split reads as a regex, so the list can hold more
            // than three ids.
            for (String s : technicians) {
                String technician_ids[];
                if (isMultiLabelData) {
                    technician_ids = s.split(delimiter);
                }
                else {
                    technician_ids = new String[] {s};
                }
                
                for (String tech_id : technician_ids){
                    top3Technicians.add(tech_id.trim());
                }
                
                technicianCount++;
                if (technicianCount == 3) {
                    break;
                }
            }

            String trueTechnician = entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1);
            String true_technician_ids[] ;
            if (isMultiLabelData) {
                true_technician_ids = trueTechnician.split(delimiter);
            } 
            else {
                true_technician_ids = new String[] {trueTechnician};
            }
            
            int each_tech_count = 0;
            // Stops at the first true id missing from the list, so each_tech_count reaches the
            // array length only when all ids are present: true "a,b" against [a, c, d] stops at b
            // with count 1 and is not correct.
            for (String tech_id: true_technician_ids) {
                if (!top3Technicians.contains(tech_id.trim())) {
                    break;
                }
                
                each_tech_count++;
            }

            if (each_tech_count == true_technician_ids.length) {
                correctRecords++;
            }
        }

        // With no test rows this is 0.0/0, which is NaN, and -1.0 is returned; 7 correct out of 9
        // gives 77.777..., formatted as 77.78.
        accuracy = (correctRecords / testRecordCount) * 100;
        // Locale.ROOT keeps '.' as the decimal separator, so Double.valueOf can parse the
        // formatted text.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if (Double.isNaN(accuracy)) {
            return -1.0;
        }
        
        return Double.valueOf(df.format(accuracy));
    }

    /**
     * Answers each JSON query with up to topN technician ids. The map model file must already be
     * at the local model folder path and hold at least one entry, since vectorDim is read from the
     * first key. The result is a JSON array with one {id: [ids]} object per query followed by a
     * {queryTime} object, wrapped in a QueryResult.
     */
    public static QueryResponse runModel(WVCSData data, WVCSAPParameters wvcsParams, String modelId) throws MLException, IOException {

        // Invoke the Query in the created model folder
        Long startTime = System.currentTimeMillis();
        List<String> queryList = data.getInputList();
        JSONArray resJSONArray = new JSONArray();
        String delimiter = data.getDelimiter();
        boolean isMultiLabelData = wvcsParams.isMultiLabelData();
        int topN = wvcsParams.getTopN();
        //remove column names if exist
        if (data.getColumnNameSpecified()) {
            // Drops the first entry of queryList, treated as the header row.
            queryList.remove(0);
        }

        int neighbours = wvcsParams.getNearestNeighbours();
        String mapModelPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.MAPMODEL.getName();
        // map file object
        HashMap<String, int[]> model = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapModelPath, HashMap.class);
        // fetching map keys
        Set<String> websiteSet = model.keySet();
        // converting set to list for index based retrieval 
        List<String> websiteList = new ArrayList<String>(websiteSet.size());
        for (String s : websiteSet) {
            websiteList.add(s);
        }
        // accessing model array .. so that we can get the vector dimension
        int vectorDim = model.get(websiteList.get(0)).length;
        int rowCount = model.size();
        int cosineSims[] = new int[rowCount];
        String id = null;
        String subject = null;
        String desc = null;
        String category = null;

        for (String queryString : queryList) {
            JSONArray arr = new JSONArray();
            JSONObject jobj = new JSONObject(queryString);
            JSONObject resultJSONObject = new JSONObject();

            Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<String, Integer>();
            Map<String, Integer> resWebsites = new LinkedHashMap<String, Integer>();
            String readyText = null;
            // getString throws when a field is absent, so every query needs id, subject,
            // description and category.
            id = jobj.getString("id");
            subject = jobj.getString("subject");
            desc = jobj.getString("description");
            category = jobj.getString("category");

            String totalText = null;
            if (!(subject == null)) {
                totalText = subject;
            }

            if (!(desc == null)) {
                totalText = totalText + " " + desc;
            }

            if (!(category == null)) {
                totalText = totalText + " " + category;
            }

            // kwVector becomes null when there is no text, no keyword survives stop-word removal,
            // or no word has a vector; such a query still gets an entry with an empty array.
            int kwVector[] = new int[vectorDim];
            if (totalText != null) {
                // Text is cleaned, punctuation becomes spaces, and only noun phrases are kept,
                // then stop words are dropped and the rest joined by single spaces.
                totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, " ");
                LinkedList<String> keywords = Keyword.extractAllNounPhrases(totalText);
                readyText = removeStopwords(keywords, stopWords);
            } else {
                //if keywords not available, the query gets an empty result
                kwVector = null;
            }

            if (!(readyText == null || readyText.isEmpty())) {
                // Word2Vec50D must already be loaded; it averages the vectors of the known words
                // and returns null when none is known.
                double[] kwVec = Word2Vec50D.getVector(readyText);
                if (kwVec != null) {
                    double norm = 0;
                    // Scales to unit length, then by 10000, truncating to int: [3,4] has norm 5
                    // and becomes [6000,8000]; only the first vectorDim components are read, so
                    // vectorDim must not exceed the word vector length.
                    for (int i = 0; i < kwVec.length; i++) {
                        norm = norm + (kwVec[i] * kwVec[i]);    // vector maginitude
                    }
                    norm = Math.sqrt(norm);
                    for (int i = 0; i < kwVector.length; i++) {
                        kwVector[i] = (int) ((kwVec[i] / norm) * 10000);    // normalized vector x 10k, important
                    }
                } else {
                    kwVector = null;
                }
            } else {
                kwVector = null;

            }
            if (kwVector != null) {
                // To find the candidate agents
                int iter = 0;
                // traversing through the model file, to find the similarity of query agaisnt each vector of the model file
                for (int[] res : model.values()) {
                    try {
                        int dotProduct = 0;
                        //here kwVector is the query and res is model data
                        for (int i = 1; i < kwVector.length; i++) {
                            dotProduct += (kwVector[i] * res[i]);
                        }
                        cosineSims[iter] = dotProduct;
                        iter++;
                    } catch (Exception e) {
                        cosineSims[iter] = 0;
                        iter++;
                    }
                }

                // method to find nth largest
                int copied[] = new int[rowCount];
                for (int j = 0; j < rowCount; j++) {
                    copied[j] = cosineSims[j];
                }
                // Same threshold rule as predict: rows scoring at least the (neighbours+1)-th
                // largest value, or above it when that value is 0, become candidates.
                int nlargest = findKthLargest(copied, neighbours + 1);
                // To find the Agents from k nearest neighbours  
                //Using hash map to avoid duplicate entries
                if (nlargest == 0) {
                    int loopIter = rowCount;
                    while (--loopIter >= 0) {
                        // put only if it is greater
                        int insideVal = cosineSims[loopIter];
                        if (insideVal > nlargest) {
                            yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                        }
                    }
                } else{
                    int loopIter = rowCount;
                    while (--loopIter >= 0) {
                        // put only if it is greater or equal
                        int insideVal = cosineSims[loopIter];
                        if (insideVal >= nlargest) {
                            yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                        }
                    }
                }
                // To sort the agents based on their similarity matching
                resWebsites
                        = yetToSortResWebsites.entrySet().stream()
                                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                                (e1, e2) -> e2, LinkedHashMap::new));

                // To map technician Names of the resultant records and their count.
                Map<String, Integer> technicianCountMap = new LinkedHashMap<String, Integer>();
                Map<String, Integer> sortedTechnicianCountMap = new LinkedHashMap<String, Integer>();
                // Unlike predict, multi-label keys are split first and each trimmed id is counted,
                // so a row labelled "a,b" adds one to both a and b.
                for (String s : resWebsites.keySet()) {
                    //technician
                    String technician = s.substring(s.lastIndexOf("-") + 1);
                    String[] technician_ids;
                    
                    if (isMultiLabelData) {
                        technician_ids = technician.split(delimiter);
                    }
                    else {
                        technician_ids = new String[] {technician};
                    }
                    
                    for (String tech_id : technician_ids) {
                        tech_id = tech_id.trim();
                        if (technicianCountMap.containsKey(tech_id)) {
                            int count = technicianCountMap.get(tech_id);
                            count += 1;
                            technicianCountMap.put(tech_id, count);
                        } else {
                            technicianCountMap.put(tech_id, 1);
                        }
                            
                    }                    
                }
                // sorting the mapped records
                sortedTechnicianCountMap
                        = technicianCountMap.entrySet().stream()
                                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                                (e1, e2) -> e2, LinkedHashMap::new));
                
                
                // Computing the Top N agents for each incident/query
                for (String s : sortedTechnicianCountMap.keySet()) {
                    // Ids are added in descending count order, stopping once topN are in the
                    // array.
                    arr.put(s);
                    if (arr.length() == topN) {
                        break;
                    }
                }
            }
            resultJSONObject.put(id, arr);
            resJSONArray.put(resultJSONObject);
        }
        Long endTime = System.currentTimeMillis();
        JSONObject time = new JSONObject();
        time.put("queryTime", (endTime - startTime));
        // The timing object is appended last, after all per-query objects.
        resJSONArray.put(time);
        String result = resJSONArray.toString();
        QueryResult queryResult = new QueryResult();
        queryResult.setResultString(result);
        return queryResult;
    }

    /**
     * Quickselect: partitions around the first element of the range until the pivot lands at index
     * length-k, which holds the k-th largest value. It reorders nums in place, so callers pass a
     * copy, and k must be between 1 and nums.length; length 5 with k 3 targets index 2.
     */
    public static int findKthLargest(int[] nums, int k) {
        int start = 0, end = nums.length - 1, index = nums.length - k;

        while (start < end) {
            int pivot = partition(nums, start, end);
            if (pivot < index) {
                start = pivot + 1;
            } else if (pivot > index) {
                end = pivot - 1;
            } else {
                return nums[pivot];
            }
        }

        return nums[start];
    }

    /**
     * Uses nums[start] as the pivot, moves values not above it left and larger ones right, then
     * swaps the pivot into slot end and returns that index; everything left of it is <= pivot and
     * everything right is greater.
     */
    private static int partition(int[] nums, int start, int end) {
        int pivot = start;
        while (start <= end) {
            while (start <= end && nums[start] <= nums[pivot]) {
                start++;
            }
            while (start <= end && nums[end] > nums[pivot]) {
                end--;
            }
            if (start > end) {
                break;
            }
            // swap
            int temp = nums[start];
            nums[start] = nums[end];
            nums[end] = temp;
        }
        // swap
        int temp = nums[end];
        nums[end] = nums[pivot];
        nums[pivot] = temp;
        return end;
    }

    /**
     *
     * @return list of stop words
     * @throws IOException
     */
    public static List<String> initializeStopWords() throws IOException {
        // Each line of the resource file becomes one stop word as read, with no trimming or case
        // change, so matching in removeStopwords is exact.
        String stopwordPath = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords.txt";
        File stopwordFile = new File(stopwordPath);
        List<String> stopwordList = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new FileReader(stopwordFile));
        String line = null;
        while ((line = br.readLine()) != null) {
            stopwordList.add(line);
        }
        br.close();
        return stopwordList;
    }

    /**
     *
     * @param text list which stop words to be removed
     * @param stopwordList available stop words
     * @return text with stop words removed
     */
    public static String removeStopwords(List<String> text, List<String> stopwordList) {
        // Keywords found in stopwordList are dropped and the rest joined with single spaces, and
        // the trailing space is trimmed: [printer, the, error] with stop word the gives "printer
        // error", and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String s : text) {
            if (stopwordList.contains(s)) {
                continue;
            }
            sb.append(s + SPACE_DELIMITER);
        }
        return sb.toString().trim();
    }
}
