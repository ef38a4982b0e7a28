/*
 * Records timestamps for each stage of a capture-and-query round trip and logs the mean, min, max
 * and standard deviation of each stage over a batch of runs. prepareTest sets up a batch,
 * startTest begins it, and decrementCount counts runs down. buttonPressed opens a new entry, the
 * later stage hooks fill it in, and responseFromServer closes it. All state is static and shared,
 * so each hook acts on the entry buttonPressed made last. Outside a batch, each finished entry is
 * reported on its own at once.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
	
	/**
	 * True between prepareTest and startTest; while it is true, responseFromServer neither stores
	 * nor reports entries.
	 */
	private static boolean waitingToStart;
	/**
	 * Entries collected for the current batch. It is null outside a batch, and the report getters
	 * iterate it, so it must be non-null when they run.
	 */
	private static List<TestEntry> tests;
	/**
	 * Runs left in the batch; isTestRunning needs it above 0 and isTestCompleted needs it at 0.
	 */
	private static int testCount;
	/**
	 * Entry being filled in; each buttonPressed replaces it, so a new press before the server
	 * responds leaves the earlier entry unrecorded.
	 */
	private static TestEntry currentTest;
	/**
	 * Only stored here and cleared by cleanTest.
	 */
	private static String testImageData;
	
	public static void prepareTest(int count){
		waitingToStart = true;
		// The list exists before startTest, but entries are added to it only once the batch is
		// running.
		tests = new ArrayList<TestEntry>(count);
		testCount = count;
	}
	
	public static void startTest(){
		waitingToStart = false;
	}
	
	public static void cleanTest(){
		testCount = 0;
		waitingToStart = false;
		tests = null;
		currentTest = null;
		testImageData = null;
	}
	
	public static boolean isTestRunning(){
		return !waitingToStart && testCount > 0;
	}
	
	public static boolean isTestCompleted(){
		// Needs at least one stored entry, so a batch that recorded nothing never counts as
		// completed.
		return testCount == 0 && tests != null && tests.size() > 0;
	}
	
	public static void decrementCount(Context context){
		// isTestRunning and isTestCompleted both read this count, so the call that brings it to 0
		// ends the running phase. The toast shows the new count, e.g. 3 becomes "2 tests
		// remaining".
		testCount--;
		Toast.makeText(context, testCount + " tests remaining", Toast.LENGTH_SHORT).show();
	}
	
	public static void buttonPressed(){
		// Starts a fresh entry with only the press time set; the later hooks fill in the other
		// stages and do nothing if no entry exists.
		currentTest = new TestEntry();
		currentTest.setButtonPress(System.currentTimeMillis());
	}
	
	public static void gotImageFromCamera(){
		if(currentTest != null)
			currentTest.setCameraRespond(System.currentTimeMillis());
	}
	
	public static void doneProcessingImage(){
		if(currentTest != null)
			currentTest.setImageProcessed(System.currentTimeMillis());
	}
	
	public static void sendingToServer(int bodySize){
		if(currentTest != null){
			currentTest.setSendingToServer(System.currentTimeMillis());
			currentTest.setEnvelopeSendSize(bodySize);
		}
	}
	
	public static void responseFromServer(int bodySize, float score, int queryTime){
		if(currentTest != null){
			currentTest.setResponseFromServer(System.currentTimeMillis());
			currentTest.setEnvelopeReturnSize(bodySize);
			currentTest.setScore(score);
			currentTest.setQueryTime(queryTime);
			
			// During a batch the entry is kept for the final report. Otherwise, unless a batch is
			// prepared but not started, it is reported alone at once through a one-entry list,
			// which is then set back to null.
			if(isTestRunning()){
				tests.add(currentTest);
			} else if(!waitingToStart){
				tests = new ArrayList<Analytics.TestEntry>(testCount);
				tests.add(currentTest);
				printReport();
				tests = null;
			}
		}
	}
	
	/**
	 * Each stage getter subtracts the previous stage's timestamp from its own for every entry,
	 * e.g. press 1000 and camera 1800 give 800 ms. Mean, min and max are cast to int, which drops
	 * any fraction.
	 */
	public static String getAverageImageFromCameraTime() {
		List<Float> times = new ArrayList<Float>();
		for (TestEntry te : tests){
			times.add((float) (te.getCameraRespond() - te.getButtonPress()));
		}
		
		return "camera hardware mean: "+(int)mean(times)+" min: "+(int)min(times)+" max "+(int)max(times)+" std-dev: "+sd(times);
	}
	
	public static String getAverageProcessedTime() {
		List<Float> times = new ArrayList<Float>();
		for (TestEntry te : tests){
			times.add((float) (te.getImageProcessed() - te.getCameraRespond()));
		}
		return "image manipulation mean: "+(int)mean(times)+" min: "+(int)min(times)+" max "+(int)max(times)+" std-dev: "+sd(times);
	}
	
	public static String getAverageSendToServerTime() {
		List<Float> times = new ArrayList<Float>();
		for (TestEntry te : tests){
			times.add((float) (te.getSendingToServer() - te.getImageProcessed()));
		}
		return "envelope creation mean: "+(int)mean(times)+" min: "+(int)min(times)+" max "+(int)max(times)+" std-dev: "+sd(times);
	}
	
	public static String getAverageResponseFromServerTime() {
		List<Float> times = new ArrayList<Float>();
		for (TestEntry te : tests){
			times.add((float) (te.getResponseFromServer() - te.getSendingToServer()));
		}
		return "server respond mean: "+(int)mean(times)+" min: "+(int)min(times)+" max "+(int)max(times)+" std-dev: "+sd(times);
	}
	
	public static String getAverageEnvelopeSendSize() {
		List<Float> sizes = new ArrayList<Float>();
		for (TestEntry te : tests){
			sizes.add((float) te.getEnvelopeSendSize());
		}
		return "envelope send size mean: "+(int)mean(sizes)+" min: "+(int)min(sizes)+" max "+(int)max(sizes)+" std-dev: "+sd(sizes);
	}
	
	public static String getAverageEnvelopeReturnSize() {
		List<Float> sizes = new ArrayList<Float>();
		for (TestEntry te : tests){
			sizes.add((float) te.getEnvelopeReturnSize());
		}
		return "envelope return size mean: "+(int)mean(sizes)+" min: "+(int)min(sizes)+" max "+(int)max(sizes)+" std-dev: "+sd(sizes);
	}
	
	/**
	 * Scores are kept as floats without the int casts, so fractional values show in the report.
	 */
	public static String getAverageScore() {
		List<Float> sizes = new ArrayList<Float>();
		for (TestEntry te : tests){
			sizes.add(te.getScore());
		}
		return "score mean: "+mean(sizes)+" min: "+min(sizes)+" max "+max(sizes)+" std-dev: "+sd(sizes);
	}
	
	public static String getAverageQueryTime() {
		List<Float> sizes = new ArrayList<Float>();
		for (TestEntry te : tests){
			sizes.add((float) te.getQueryTime());
		}
		return "query time mean: "+(int)mean(sizes)+" min: "+(int)min(sizes)+" max "+(int)max(sizes)+" std-dev: "+sd(sizes);
	}
	
	public static String getAverageTotalTime() {
		//this is the actual time end user would have to wait for result
		List<Float> times = new ArrayList<Float>();
		// With press 1000 and server response 2900 this gives 1900, the sum of the four stage
		// durations.
		for (TestEntry te : tests){
			times.add((float) (te.getResponseFromServer() - te.getButtonPress()));
		}
		return "total time mean: "+(int)mean(times)+" min: "+(int)min(times)+" max "+(int)max(times)+" std-dev: "+sd(times);
	}

	public static void printReport(){
		StringBuilder report = new StringBuilder();
		
		// Needs tests non-null. The lines follow stage order from camera to server response, then
		// sizes, score, query time and total.
		report.append("Test size: " + tests.size() + "\n");
		report.append(getAverageImageFromCameraTime() + "\n"); 
		report.append(getAverageProcessedTime() + "\n");
		report.append(getAverageSendToServerTime() + "\n");
		report.append(getAverageResponseFromServerTime() + "\n");
		report.append(getAverageEnvelopeSendSize() + "\n");
		report.append(getAverageEnvelopeReturnSize() + "\n");
		report.append(getAverageScore() + "\n");
		report.append(getAverageQueryTime() + "\n");
		report.append(getAverageTotalTime());
		
		Log.i("TIME", report.toString());
	}
	
	/**
	 * Returns 0 whenever the sum is zero or negative, so all-negative inputs read as 0.
	 */
	public static float mean(List<Float> a){
		float sum = sum(a);
		if(sum > 0){
			 return (float) (sum/(a.size()*1.0));
		} else {
			return 0;
		}
	}
	
	public static float max(List<Float> a){
		// Starting at 0 means an empty list, or one with only negative values, returns 0.
		float max = 0;
		for (float i : a) 
			if(i>max)
				max = i;
		return max;
	}
	
	public static float min(List<Float> a){
		// Starting at Integer.MAX_VALUE means an empty list returns that value as a float.
		float min = Integer.MAX_VALUE;
		for (float i : a)
			if(i<min)
				min = i;
		return min;
	}
	
	public static float sd(List<Float> a) {
		// Uses the sample (N-1) divisor and needs two or more values: for {1, 3}, mean 2, sum 2,
		// 2/1=2, result 1.414.
		if(a.size() >= 2){
	        float sum = 0;
	        float stddev = 0;
	        float m = mean(a);
	        
	        for (float i : a)
	            sum += Math.pow((i - m), 2);
	 
	        stddev = sum/(a.size() - 1); // use N if you have the full population
	 
	        return (float) Math.sqrt(stddev);
		} else {
			return 0;
		}
    }
	
	public static float sum(List<Float> a){
		if (a.size() > 0) {
			float sum = 0;
			for (float i : a)
				sum += i;
			return sum;
		}
		return 0;
	}
	
	/**
	 * Timestamps are milliseconds from System.currentTimeMillis. A stage whose hook is never
	 * called keeps 0, and any difference taken from it uses that 0.
	 */
	private static class TestEntry {
		private long buttonPress; //start of processing from camera button click
		private long cameraRespond; //response from camera app
		private long imageProcessed; //image processing done
		private long sendingToServer; //envelope created and ready for sending
		private long responseFromServer; //result from server
		private int envelopeSendSize; //size in bytes of envelope posted to server
		private int envelopeReturnSize; //size in bytes of envelope returned from server
	
		private float score;
		private int queryTime;
		
		public long getButtonPress() {
			return buttonPress;
		}
		public void setButtonPress(long buttonPress) {
			this.buttonPress = buttonPress;
		}
		public long getCameraRespond() {
			return cameraRespond;
		}
		public void setCameraRespond(long cameraRespond) {
			this.cameraRespond = cameraRespond;
		}
		public long getImageProcessed() {
			return imageProcessed;
		}
		public void setImageProcessed(long imageProcessed) {
			this.imageProcessed = imageProcessed;
		}
		public long getSendingToServer() {
			return sendingToServer;
		}
		public void setSendingToServer(long sendingToServer) {
			this.sendingToServer = sendingToServer;
		}
		public long getResponseFromServer() {
			return responseFromServer;
		}
		public void setResponseFromServer(long responseFromServer) {
			this.responseFromServer = responseFromServer;
		}
		public int getEnvelopeSendSize() {
			return envelopeSendSize;
		}
		public void setEnvelopeSendSize(int envelopeSendSize) {
			this.envelopeSendSize = envelopeSendSize;
		}
		public int getEnvelopeReturnSize() {
			return envelopeReturnSize;
		}
		public void setEnvelopeReturnSize(int envelopeReturnSize) {
			this.envelopeReturnSize = envelopeReturnSize;
		}
		public int getQueryTime() {
			return queryTime;
		}
		public void setQueryTime(int queryTime) {
			this.queryTime = queryTime;
		}
		public float getScore() {
			return score;
		}
		public void setScore(float score) {
			this.score = score;
		}
		
	}

	public static boolean isWaitingToStart() {
		return waitingToStart;
	}

	/**
	 * Sets the flag directly, without the list and count changes that prepareTest and startTest
	 * make.
	 */
	public static void setWaitingToStart(boolean waitingToStart) {
		Analytics.waitingToStart = waitingToStart;
	}

	public static String getTestImageData() {
		return testImageData;
	}

	public static void setTestImageData(String testImageData) {
		Analytics.testImageData = testImageData;
	}
}
