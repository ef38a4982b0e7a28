/*
 * Builds SOAP search requests from a picture, a keyword or an audio clip, sends them on a
 * background task, and hands the reply to a listener. Each search method puts its data (Base64 for
 * byte input) together with the app package name, device id, developer id and coordinates into a
 * SoapObject, and reads the server URL from the "SERGE" shared preferences, falling back to
 * defaultSearchUrlVision. It then starts a SearchTask, whose worker thread runs callSoap; back on
 * the main thread, onPostExecute tries to turn the reply text into a Payload and passes both to
 * the listener in a SergeEvent. Only the task started last is held in a static field, which is the
 * one cancelLastRequest cancels.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EventObject;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class mainly handles sending images or search keywords and parsing the result.
 * 
 *
 */
public class SergeEngine {
	/**
	 * Property names written into every request by all three search methods, and public so callers
	 * can use the same keys.
	 */
	public static final String PHONE_UUID_KEY = "phoneUUID", APP_ID_KEY = "appUUID", LATITUDE_KEY = "latitude",
	LONGITUDE_KEY = "longitude", DEVELOPER_ID_KEY = "developerId";
	private static final String IMAGE_SOAP_ACTION = "http://webservices.vendor.example/SearchService/getAdPayloadByARLRequest/",
	VOICE_SOAP_ACTION = "http://webservices.vendor.example/SearchService/getAdPayloadByVRLRequest/",
	KEYWORD_SOAP_ACTION = "http://webservices.vendor.example/SearchService/getAdPayloadByKeywordRequest/";
	/**
	 * Passed to HttpTransportSE as its timeout in milliseconds, so 15000 gives 15 seconds.
	 */
	private static final int searchTimeout = 15000;
	public static final String defaultSearchUrlVision ="http://search.vendor.example/SearchWebServices/SearchService";
	/**
	 * Each search overwrites this field, so an earlier task that is still running can no longer be
	 * reached through cancelLastRequest.
	 */
	private static AsyncTask<Object, Void, String> searchTask;
	
	/**
	 * Cancelling with interruption allowed; onPostExecute also checks isCancelled, so a cancelled
	 * task does not call its listener.
	 */
	public static void cancelLastRequest(){
		if(searchTask != null)searchTask.cancel(true);
	}
	/**
	 * Starts a Serge Image Search.
	 * 
	 * @param picture
	 * @param listener
	 * @param latitude
	 * @param longitude
	 * @param developerId
	 * @param c
	 */
	public static void searchPicture(byte[] picture, OnSergeReturnListener listener, String latitude, String longitude, String developerId, Context c){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(picture, 0, picture.length);
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SoapObject request = new SoapObject("http://webservices.vendor.example/", "getAdPayloadByARL");

		String imageData;
		// While Analytics reports a test running, the stored test image is sent in place of the
		// given picture; otherwise the picture bytes are Base64 encoded.
		if(Analytics.isTestRunning())imageData = Analytics.getTestImageData();
		else imageData = Base64.encode(bos.toByteArray());
		
		// While a test is waiting to start, the data just chosen is stored, so the test run can
		// resend this same image.
		if(Analytics.isWaitingToStart())Analytics.setTestImageData(imageData);
		
		request.addProperty("dataHandler", imageData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		TelephonyManager tManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone state permission in the calling app.
		String uuid = tManager.getDeviceId();
		String appID = c.getApplicationContext().getPackageName();
		request.addProperty(APP_ID_KEY, appID);
		request.addProperty(PHONE_UUID_KEY, uuid);
		request.addProperty(DEVELOPER_ID_KEY, developerId);
		request.addProperty(LATITUDE_KEY, latitude);
		request.addProperty(LONGITUDE_KEY, longitude); 
		
		envelope.setOutputSoapObject(request); 
		// Without adornments ksoap leaves out the extra id and type attributes it would otherwise
		// write into the body.
		envelope.setAddAdornments(false);
		envelope.encodingStyle="http://www.w3.org/2003/05/soap-envelope/encoding/none";

		// Mode 0 is a private preferences file; a "SEARCH_URL" entry there overrides the default
		// server for all three searches.
		SharedPreferences p = c.getSharedPreferences("SERGE", 0);
		String serverUrl = p.getString("SEARCH_URL", defaultSearchUrlVision);
		Log.i("SERGE_LOG","using url: "+serverUrl);

		// Reports the length of the body's string form before sending, not the size of the bytes
		// put on the wire.
		Analytics.sendingToServer(envelope.bodyOut.toString().length());
		// The argument order must match the casts in doInBackground: SOAP action, envelope, then
		// context.
		searchTask = new SearchTask(listener, serverUrl).execute(IMAGE_SOAP_ACTION + "getAdPayloadByARL", envelope, c);
	}

	/**
	 * Starts a Serge Keyword Search
	 * 
	 * @param keyword
	 * @param listener
	 * @param latitude
	 * @param longitude
	 * @param developerId
	 * @param c
	 */
	public static void searchKeyword(String keyword,OnSergeReturnListener listener, String latitude, String longitude, String developerId, Context c){
		boolean reallyOffline=true;

		//Serge Offline
		if(!reallyOffline){
			Payload p = KeywordLookup.getMatch(c.getAssets(),keyword);
			SergeEvent e = new SergeEvent(c, "",p);
			if(listener!=null)
				listener.OnSearchReturn(e);
		}
		else{

			// The keyword request carries the same device and location properties as the image
			// request but reports nothing to Analytics.
			SoapObject request = new SoapObject("http://webservices.vendor.example/", "getAdPayloadByKeyword");
			request.addProperty("keyword", keyword);


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			TelephonyManager tManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE); 
			String uuid = tManager.getDeviceId();
			String appID = c.getApplicationContext().getPackageName();
			request.addProperty(APP_ID_KEY, appID);
			request.addProperty(PHONE_UUID_KEY, uuid);
			request.addProperty(DEVELOPER_ID_KEY, developerId);
			request.addProperty(LATITUDE_KEY, latitude);
			request.addProperty(LONGITUDE_KEY, longitude);

			envelope.setOutputSoapObject(request);
			envelope.setAddAdornments(false);
			envelope.encodingStyle="http://www.w3.org/2003/05/soap-envelope/encoding/none";

			SharedPreferences p = c.getSharedPreferences("SERGE", 0);
			String serverUrl = p.getString("SEARCH_URL", defaultSearchUrlVision);

			// The action is the keyword namespace plus the method name, the same pattern the other
			// two searches follow.
			searchTask = new SearchTask(listener, serverUrl).execute(KEYWORD_SOAP_ACTION + "getAdPayloadByKeyword", envelope, c);
		}
	}

	/**
	 * Starts a Serge Audio Search
	 * 
	 * @param audio
	 * @param listener
	 * @param latitude
	 * @param longitude
	 * @param developerId
	 * @param c
	 */
	
	public static void searchVoice(byte[] audio, OnSergeReturnListener listener, String latitude, String longitude, String developerId, Context c){
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null audio array starts no request, so the listener is never called and searchTask
		// keeps its previous value.
		if(audio != null){
			bos.write(audio, 0, audio.length);
			
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		
			SoapObject request = new SoapObject("http://webservices.vendor.example/", "getAdPayloadByVRL");
			request.addProperty("clientAppVersion", "0.1");
			request.addProperty("deviceType", "android");
			request.addProperty("deviceId", "000000000000000");
			request.addProperty("userName", "androidapp");
			request.addProperty("os", "2.2");
			request.addProperty("phoneNumber", "5555551212");
			request.addProperty("currentTime","1296796376532");
			request.addProperty("fileType", "amr");
			
			// Despite its name, this holds the Base64 of the audio bytes.
			String imageData = Base64.encode(bos.toByteArray());
			request.addProperty("dataHandler", imageData);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			TelephonyManager tManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			String uuid = tManager.getDeviceId();
			String appID = c.getApplicationContext().getPackageName();
			request.addProperty(APP_ID_KEY, appID);
			request.addProperty(PHONE_UUID_KEY, uuid);
			request.addProperty(DEVELOPER_ID_KEY, developerId);
			request.addProperty(LATITUDE_KEY, latitude);
			request.addProperty(LONGITUDE_KEY, longitude); 
			
			// Unlike the image and keyword searches, this envelope keeps ksoap's default
			// adornments and encoding style.
			envelope.setOutputSoapObject(request);
			SharedPreferences p = c.getSharedPreferences("SERGE", 0);
			String serverUrl = p.getString("SEARCH_URL", defaultSearchUrlVision);
			searchTask = new SearchTask(listener, serverUrl).execute(VOICE_SOAP_ACTION + "getAdPayloadByVRL", envelope, c);
		}
	}

	/**
	 * Runs on the task's worker thread and returns the string form of the reply body; any
	 * exception during the call is printed and replaced by the text "SERVER IS DOWN", which
	 * callers can only tell apart from a reply by its text.
	 */
	private static String callSoap(String soapAction, SoapSerializationEnvelope envelope, Context c, String url){
		Object response = null;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(url, searchTimeout);
		// With debug on, the transport keeps the request and response dumps.
		androidHttpTransport.debug = true;

		try {
			androidHttpTransport.call(soapAction, envelope);
			response = envelope.bodyIn;
		} catch (IOException e) {
			response = "SERVER IS DOWN";
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			response = "SERVER IS DOWN";
			e.printStackTrace();
		}catch (Exception e) {
			response = "SERVER IS DOWN";
			e.printStackTrace();
		}
		Log.i("SERGE_LOG", response.toString());
		return response.toString();
	}

	/**
	 * One task per search: holds the listener and server URL, does the network call in the
	 * background and delivers the result on the main thread.
	 */
	private static class SearchTask extends AsyncTask<Object, Void, String>{
		private OnSergeReturnListener l;
		private String url;

		public SearchTask(OnSergeReturnListener listener, String url) {
			l = listener;
			this.url = url;
		}

		@Override
		protected String doInBackground(Object... params) {
			String soapAction = (String) params[0];
			SoapSerializationEnvelope envelope = (SoapSerializationEnvelope) params[1];
			Context context = (Context) params[2];

			return callSoap(soapAction, envelope, context, url);
		}

		@Override
		protected void onPostExecute(String result) {
			// p stays null when the Payload constructor throws, for example on the "SERVER IS
			// DOWN" text, so listeners must check getPayload for null.
			Payload p = null;
			try{
				p = new Payload(result);
			}catch(Exception e){

			}
			// The task itself is the event source.
			SergeEvent e = new SergeEvent(this, result, p);
			if(l!=null && !isCancelled())l.OnSearchReturn(e);

			super.onPostExecute(result);
		}
	}

	/**
	 * Carries the raw reply text and the Payload parsed from it, which may be null.
	 */
	public static class SergeEvent extends EventObject{
		private String searchResult;
		private Payload payload;

		public SergeEvent(Object source, String searchResult, Payload payload) {
			super(source);
			this.searchResult = searchResult;
			this.payload = payload;
		}

		public String getSearchResult() {
			return searchResult;
		}
		
		public Payload getPayload() {
			return payload;
		}
	}

	public interface OnSergeReturnListener{
		public void OnSearchReturn(SergeEvent e);
	}
}
