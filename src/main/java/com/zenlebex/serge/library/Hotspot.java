/*
 * Loads item records from an XML file in the app's assets into Hotspot objects, each holding text
 * fields, a preview Bitmap fetched over HTTP and a list of screen rectangles with time windows.
 * parseXML drives a SAX handler that keeps the item and range currently being built plus one
 * boolean flag per element; startElement sets a flag and characters() consumes it. endDocument
 * then passes the finished list to the listener. Everything runs on the calling thread, including
 * the image download in getBitmap, so the listener fires before parseXML returns.
 */
package com.zenlebex.serge.library;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Hotspot {
	/**
	 * Called from endDocument with every parsed item, in document order.
	 */
	public interface OnHotspotXMLParsedListener {
		public void onHotspotXMLParsed(List<Hotspot> hotspots);
	}
	/**
	 * One point of a hotspot's path: an area in pixels and a time window in milliseconds. The
	 * parser sets left and top from TIX and TIY, and right and bottom as left plus TIW and top
	 * plus TIH.
	 */
	public static class HotspotRange {
		
		private Rect area;
		private int startTime, endTime;
		public Rect getArea() {
			return area;
		}
		public void setArea(Rect area) {
			this.area = area;
		}
		public int getStartTime() {
			return startTime;
		}
		public void setStartTime(int startTime) {
			this.startTime = startTime;
		}
		public int getEndTime() {
			return endTime;
		}
		public void setEndTime(int endTime) {
			this.endTime = endTime;
		}
		
	}
	
	private float time;
	private String campaignName;
	private String itemName;
	private String url;
	private String description;
	private String price;
	private String previewUrl;
	private Bitmap previewBitmap;
	private List<HotspotRange> ranges;
	public float getTime() {
		return time;
	}
	public void setTime(float time) {
		this.time = time;
	}
	public String getCampaignName() {
		return campaignName;
	}
	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public List<HotspotRange> getRanges() {
		return ranges;
	}
	public void setRanges(List<HotspotRange> ranges) {
		this.ranges = ranges;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	
	/**
	 * Parsing is synchronous: the listener is invoked from inside saxParser.parse, before this
	 * method returns. Parser-configuration, SAX and I/O exceptions are caught and printed, not
	 * rethrown.
	 */
	public static void parseXML(AssetManager assets, String filename, final OnHotspotXMLParsedListener listener)
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser;
		try {
			saxParser = factory.newSAXParser();
			
			DefaultHandler handler = new DefaultHandler() {

				// Each flag marks the element whose text is handled by the next characters() call
				boolean hotspot = false;
				boolean trackableItems = false;
				boolean trackableItem = false;
				boolean tiHotspot = false;
				boolean tiName = false;
				boolean tiURL = false;
				boolean tiPreviewURL = false;
				boolean tiDescription = false;
				boolean tiPrice = false;
				boolean tiPath = false;
				boolean tiPoint = false;
				boolean tiTimeStart = false;
				boolean tiTimeEnd = false;
				boolean tiX = false;
				boolean tiY = false;
				boolean tiW = false;
				boolean tiH = false;
				// returnList is created in startDocument, so each parse starts empty; hotspotItem
				// and range point at the latest TrackableItem and TIPoint and receive every value
				// read until the next one starts.
				List<Hotspot> returnList;
				List<HotspotRange> ranges;
				Hotspot hotspotItem;
				HotspotRange range;
				
				@Override
				public void startDocument() throws SAXException {
					returnList = new ArrayList<Hotspot>();
					super.startDocument();
				}

				@Override
				public void endDocument() throws SAXException {
					if(listener != null){
						listener.onHotspotXMLParsed(returnList);
					}
					super.endDocument();
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					
					if(qName.equalsIgnoreCase("HotSpot")){
						hotspot = true;
					}
					if(qName.equalsIgnoreCase("TrackableItems")){
						trackableItems = true;
					}
					if(qName.equalsIgnoreCase("TrackableItem")){
						
						// The item joins the list at its start tag, and later fields are written
						// into that same object; any TI* element must therefore follow a
						// TrackableItem start tag, since it writes through hotspotItem.
						hotspotItem = new Hotspot();
						returnList.add(hotspotItem);
						trackableItem = true;
					}
					if(qName.equalsIgnoreCase("TIHotspot")){
						tiHotspot = true;
					}
					if(qName.equalsIgnoreCase("TIName")){
						tiName = true;
					}
					if(qName.equalsIgnoreCase("TIURL")){
						tiURL = true;
					}
					if(qName.equalsIgnoreCase("TIPreviewImage")){
						tiPreviewURL = true;
					}
					if(qName.equalsIgnoreCase("TIDescripCon")){
						tiDescription  = true;
					}
					if(qName.equalsIgnoreCase("TIPrice")){
						tiPrice = true;
					}
					if(qName.equalsIgnoreCase("TIPath")){
						tiPath = true;
						// Each TIPath installs a fresh list on the item, so a second TIPath in one
						// item replaces the points read before it; TIPoint adds to this list and
						// so needs a TIPath to have started.
						ranges = new ArrayList<HotspotRange>();
						hotspotItem.setRanges(ranges);
					}
					if(qName.equalsIgnoreCase("TIPoint")){
						tiPoint = true;
						range = new HotspotRange();
						// The Rect starts at 0,0,0,0; any coordinate missing from the XML stays
						// zero.
						range.setArea(new Rect());
						ranges.add(range);
					}
					if(qName.equalsIgnoreCase("TITimeStart")){
						tiTimeStart = true;
					}
					if(qName.equalsIgnoreCase("TITimeEnd")){
						tiTimeEnd = true;
					}
					if(qName.equalsIgnoreCase("TIX")){
						tiX = true;
					}
					if(qName.equalsIgnoreCase("TIY")){
						tiY = true;
					}
					if(qName.equalsIgnoreCase("TIW")){
						tiW = true;
					}
					if(qName.equalsIgnoreCase("TIH")){
						tiH = true;
					}
					
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					// URL text can reach characters() in several chunks, for example split around
					// an entity such as &amp;, so this flag is dropped only here, after every
					// chunk has been appended.
					if(qName.equalsIgnoreCase("TIURL")){
						tiURL = false;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					
					// Each flag except tiURL is cleared on the first characters() call after its
					// start tag; if such a value arrives split across several calls, only the first
					// fragment is kept. The URL text is gathered until its end tag.
					if(hotspot){
						
						hotspot = false;
					}
					if(trackableItems){
						trackableItems = false;
					}
					if(trackableItem){
						
						trackableItem = false;
					}
					if(tiHotspot){
						hotspotItem.setCampaignName(new String(ch, start, length));
						tiHotspot = false;
					}
					if(tiName){
						hotspotItem.setItemName(new String(ch, start, length));
						tiName = false;
					}
					if(tiURL){
						String part = new String(ch, start, length);
						// getUrl() is null on a fresh item, so the first chunk is stored as is; an
						// item with two TIURL elements gets both texts concatenated.
						hotspotItem.setUrl(hotspotItem.getUrl() == null ? part : hotspotItem.getUrl() + part);
					}
					if(tiPreviewURL){
						hotspotItem.setPreviewUrl(new String(ch, start, length));
						
						// Downloads the image right here, blocking the parse until the fetch ends;
						// a failed fetch leaves the bitmap null.
						Bitmap previewBitmap = getBitmap(hotspotItem.getPreviewUrl());
						hotspotItem.setPreviewBitmap(previewBitmap);
						
						tiPreviewURL = false;
					}
					if(tiDescription){
						hotspotItem.setDescription(new String(ch, start, length));
						tiDescription  = false;
					}
					if(tiPrice){
						hotspotItem.setPrice(new String(ch, start, length));
						tiPrice = false;
					}
					if(tiPath){
						tiPath = false;
					}
					if(tiPoint){
						tiPoint = false;
					}
					if(tiTimeStart){
						tiTimeStart = false;
						String secondsAsStr = new String(ch, start, length);
						// Times are whole seconds stored as milliseconds: "12" becomes 12000.
						// Decimal or non-numeric text throws NumberFormatException, which none of
						// parseXML's catch blocks handles, and values above 2147483 seconds
						// overflow int.
						int seconds = Integer.valueOf(secondsAsStr);
						int millis = seconds * 1000;
						range.setStartTime(millis);
					}
					if(tiTimeEnd){
						tiTimeEnd = false;
						String secondsAsStr = new String(ch, start, length);
						int seconds = Integer.valueOf(secondsAsStr);
						int millis = seconds * 1000;
						range.setEndTime(millis);
					}
					if(tiX){
						tiX = false;
						String pixAsStr = new String(ch, start, length);
						int pix = Integer.valueOf(pixAsStr);
						range.getArea().left = pix;
					}
					if(tiY){
						tiY = false;
						String pixAsStr = new String(ch, start, length);
						int pix = Integer.valueOf(pixAsStr);
						range.getArea().top = pix;
					}
					if(tiW){
						tiW = false;
						String pixAsStr = new String(ch, start, length);
						int pix = Integer.valueOf(pixAsStr);
						// Width is added to the current left, so TIX must come before TIW: with
						// TIX 100 and TIW 40, right is 140; if TIW comes first, left is still 0
						// and right becomes 40.
						range.getArea().right = range.getArea().left + pix;
					}
					if(tiH){
						tiH = false;
						String pixAsStr = new String(ch, start, length);
						int pix = Integer.valueOf(pixAsStr);
						// Same order rule as width: TIY must precede TIH.
						range.getArea().bottom = range.getArea().top + pix;
					}
				}
			};
			
			InputStream inStream = assets.open(filename);
			saxParser.parse(inStream, handler);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Any exception while connecting, including a failed cast when the URL does not open an
	 * HttpURLConnection, is printed and leaves the stream null. BitmapFactory.decodeStream then
	 * returns null, so callers get null rather than an exception.
	 */
	public static Bitmap getBitmap(String url)
	{
		Bitmap bitMap = null;
		InputStream is = null;
		
		try {
			URL u = new URL( url );
			HttpURLConnection conn = (HttpURLConnection)u.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			bitMap = BitmapFactory.decodeStream(is);
		} catch (Error e){
			//Decoding can throw an OutOfMemoryError; the bitmap then stays null
		}
		
		return bitMap;
	}
	public Bitmap getPreviewBitmap() {
		return previewBitmap;
	}
	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
	}
}
