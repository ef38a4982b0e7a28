/*
 * Turns a server response into the fields of one ad result. The constructor strips the outer lines
 * of the text, parses the rest as XML, and reads each value with an XPath query; it stops after
 * the status if that reads "failure". Banner and background images are downloaded over HTTP
 * through getBitmap while parsing, so construction blocks on the network. The raw text is kept so
 * callers can rebuild the same object later. Link URLs and labels live in two parallel lists,
 * which the constructor allocates before filling them through the append-style setters.
 */
package com.zenlebex.serge.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Payload {
	
	private String mKeyword;
	/**
	 * Filled from webItem value attributes in document order. It stays null unless parsing gets
	 * past a non-failure status.
	 */
	private List<String> mLinkUrls;
	/**
	 * Parallel to mLinkUrls: label i belongs with URL i only when every webItem carries both a
	 * name and a value attribute.
	 */
	private List<String> mLinkLabels;
	/**
	 * Not read from the XML, so it stays 0 unless setmAdId is called.
	 */
	private int mAdId;
	private String mAdName;
	private String mStatus;
	private String mBannerLabel;
	private Bitmap mBackgroundImage;
	private Bitmap mBannerImage;
	private String mLogodriveId;
	/**
	 * Raw response exactly as received, returned by getRawString and toString so the object can be
	 * rebuilt from it.
	 */
	private String unmodified;
	
	/**
	 * Remains 0 when its element is missing or does not parse as a number, as does queryTime.
	 */
	private float score;
	private int queryTime;
	
	public Payload(String ret){
		unmodified = ret;
		String modified = "";
		StringTokenizer st = new StringTokenizer(unmodified, "\n");
		int linect = 0;
		int tokenct = st.countTokens();
		// Drop the first line and the last line, keep the rest as the XML body
		while (st.hasMoreTokens()){
			if ((linect == 0) || (linect == tokenct) || (linect == (tokenct - 1))){
				st.nextToken();
			}
			else {
				String keep = st.nextToken();
				modified += keep;
			}
			linect++;
		}
		// Fewer than three non-blank lines leave nothing to parse. Then only the status is set and
		// both link lists stay null.
		if (modified.equals(""))
			mStatus = "failure";
		else{
			try{
				DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
				df.setNamespaceAware(true);
				DocumentBuilder docb = df.newDocumentBuilder();
				StringReader sr = new StringReader(modified);
				InputSource is = new InputSource(sr);
				Document doc = docb.parse(is);
				XPath xpath = XPathFactory.newInstance().newXPath();
				XPathExpression expression = xpath.compile("//status/text()");
				Object result = expression.evaluate(doc, XPathConstants.NODESET);
				NodeList nodes = (NodeList) result;
				Node no = null;
				// The first status text decides everything that follows; on "failure" no other
				// field is read.
				setmStatus(nodes.item(0).getNodeValue());
				if (!getmStatus().equals("failure")){	
					expression = xpath.compile("//adName/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null)
						setmAdName(no.getNodeValue());
					
					
					expression = xpath.compile("//score/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null){
						// A malformed number is printed and ignored, leaving score at its previous
						// value.
						try {
							this.setScore(Float.parseFloat(no.getNodeValue()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					expression = xpath.compile("//queryTime/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null){
						try {
							this.setQueryTime(Integer.parseInt(no.getNodeValue()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					expression = xpath.compile("//driveId/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null)
						this.setmLogodriveId(no.getNodeValue());
					
					expression = xpath.compile("//adName/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null)
						setmAdName(no.getNodeValue());
					
					
					expression = xpath.compile("//keyword/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					no = nodes.item(0);
					if (no != null)
						setmKeyword(no.getNodeValue());
					
					// Each query takes the first match anywhere in the document, so a second
					// banner element is ignored.
					expression = xpath.compile("//banner/@label");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null)
						setmBannerLabel(no.getNodeValue());
					
					// These image setters take a URL and download the image immediately.
					expression = xpath.compile("//banner/@bgimage");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null)
						setmBackgroundImage(no.getNodeValue());
					
					expression = xpath.compile("//banner/text()");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					no = nodes.item(0);
					if (no != null)
						setmBannerImage(no.getNodeValue());
					// The list must exist before setmLinkUrls is called, because that setter only
					// appends to it.
					mLinkUrls = new ArrayList<String>();
					expression = xpath.compile("//webItem/@value");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);
						if (node != null)
							setmLinkUrls(node.getNodeValue());
					}
					
					mLinkLabels = new ArrayList<String>();
					expression = xpath.compile("//webItem/@name");
					result = expression.evaluate(doc, XPathConstants.NODESET);
					nodes = (NodeList) result;
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);
						if (node != null)
							setmLinkLabels(node.getNodeValue());
					}
				}
			} catch (ParserConfigurationException e){
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		
		}
	}
	
	/**
	 * matches() requires the whole string to fit the pattern, so the result is either the full
	 * input or an empty string. For example, ("abc","a.c") gives "abc" and ("abcd","a.c") gives
	 * "". The pattern is compiled again on every call.
	 */
	public String RegExMatch(String string, String phrase){
		String out = "";
		Pattern p = Pattern.compile(phrase);
		Matcher m = p.matcher(string);
		if (m.matches())
			out = string.substring(m.start(), m.end());
		return out;
	}

	/**
	 * @return the mStatus
	 */
	public String getmStatus() {
		return mStatus;
	}

	/**
	 * @param mStatus the mStatus to set
	 */
	public void setmStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	/**
	 * @return the mAdId
	 */
	public int getmAdId() {
		return mAdId;
	}

	/**
	 * @param mAdId the mAdId to set
	 */
	public void setmAdId(int mAdId) {
		this.mAdId = mAdId;
	}

	/**
	 * @return the mAdName
	 */
	public String getmAdName() {
		return mAdName;
	}

	/**
	 * @param mAdName the mAdName to set
	 */
	public void setmAdName(String mAdName) {
		this.mAdName = mAdName;
	}

	/**
	 * @return the mKeyword
	 */
	public String getmKeyword() {
		return mKeyword;
	}

	/**
	 * @param mKeyword the mKeyword to set
	 */
	public void setmKeyword(String mKeyword) {
		this.mKeyword = mKeyword;
	}

	/**
	 * @return the background image
	 */
	public Bitmap getmBackgroundImage() {
		return mBackgroundImage;
	}

	/**
	 * @param bg the background image to set
	 */
	public void setmBackgroundImage(Bitmap bg) {
		this.mBackgroundImage = bg;
	}
	
	/**
	 * Replaces the bitmap with one downloaded from url on the calling thread.
	 */
	public void setmBackgroundImage(String url){
		mBackgroundImage = getBitmap(url);
	}

	/**
	 * @return the mBannerImage
	 */
	public Bitmap getmBannerImage() {
		return mBannerImage;
	}

	/**
	 * @param mBannerImage the mBannerImage to set
	 */
	public void setmBannerImage(Bitmap mBannerImage) {
		this.mBannerImage = mBannerImage;
	}
	
	public void setmBannerImage(String url){
		mBannerImage = getBitmap(url);
	}

	/**
	 * @return the mBannerLabel
	 */
	public String getmBannerLabel() {
		return mBannerLabel;
	}

	/**
	 * @param mBannerLabel the mBannerLabel to set
	 */
	public void setmBannerLabel(String mBannerLabel) {
		this.mBannerLabel = mBannerLabel;
	}

	/**
	 * @return the mLinkLabels
	 */
	public List<String> getmLinkLabels() {
		return mLinkLabels;
	}

	/**
	 * @param label - the link label to add
	 */
	public void setmLinkLabels(String label) {
		// Appends rather than replaces; the constructor must have created the list first.
		mLinkLabels.add(label);
	}

	/**
	 * @return the mLinkUrls
	 */
	public List<String> getmLinkUrls() {
		return mLinkUrls;
	}

	/**
	 * @param url - the mLinkUrl to add
	 */
	public void setmLinkUrls(String url) {
		mLinkUrls.add(url);
	}
	
	@Override
	public String toString(){ return (unmodified.toString() + "\nStatus:" + this.mStatus); }	
	public String getRawString(){ return unmodified; }
	
	/**
	 * Opens a URL connection and decodes the response body as a bitmap. Any exception while
	 * connecting is swallowed, and decoding still runs on whatever stream was obtained.
	 * decodeStream gives null when the data cannot be decoded.
	 */
	public Bitmap getBitmap(String url){
		Bitmap mIcon = null;
		InputStream is = null;
		try {
	        URL u = new URL(url);
	        HttpURLConnection c = (HttpURLConnection) u.openConnection();
	        c.setDoInput(true);
	        c.connect();
	        c.getContentLength();
	        is = c.getInputStream();
	    } catch (Exception e) {
	    }
	    mIcon = BitmapFactory.decodeStream(is);
	    return mIcon;
	}
    /**
     * @return the mLogodriveId
     */
    public String getmLogodriveId() {
        return mLogodriveId;
    }
    /**
     * @param mLogodriveId the mLogodriveId to set
     */
    public void setmLogodriveId(String mLogodriveId) {
        this.mLogodriveId = mLogodriveId;
    }
	/**
	 * @return the score
	 */
	public float getScore() {
		return score;
	}
	/**
	 * @param f the score to set
	 */
	public void setScore(float f) {
		this.score = f;
	}
	/**
	 * @return the queryTime
	 */
	public int getQueryTime() {
		return queryTime;
	}
	/**
	 * @param queryTime the queryTime to set
	 */
	public void setQueryTime(int queryTime) {
		this.queryTime = queryTime;
	}

}
