/*
 * Turns a keyword into a fixed XML ad payload by looking it up in a CSV asset. The keyword-to-URL
 * dictionary is loaded once into a static list on the first getMatch and then scanned linearly for
 * an exact, case-sensitive match on the trimmed keyword. A hit fills the payload template with the
 * escaped keyword and URL; a miss, a null keyword or a load failure returns null.
 */
package com.zenlebex.serge.library;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeywordLookup {

	/**
	 * Null until the first load and shared by all callers afterwards.
	 */
	private static List<KeywordUrlPair> dictionary;
	/**
	 * Zero-based CSV columns: the keyword is the second field and the URL is the fifth.
	 */
	private static final int KEYWORD_COL = 1;
	private static final int URL_COL = 4;
	/**
	 * Contains [NAME] three times and [URL] once.
	 */
	private static String payloadTemplate = "getAdPayloadByARLResponse{return=<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<status>SUCCESS</status>\n<adId>101901</adId>\n<adName>[NAME]</adName>\n<keyword>[NAME]</keyword>\n<banner bgimage=\"apple/iphone/101901/background.png\" label=\"MachineHead_Locust\">apple/iphone/101901/banner.png</banner>\n<item>\n<webItem name=\"[NAME]\" value=\"[URL]\"/>\n</item>\n</response>\n; }";

	private static class KeywordUrlPair {
		private String url;
		private String keyword;

		public KeywordUrlPair(String keyword, String url) {
			this.url = url;
			this.keyword = keyword;
		}

		public String getUrl() {
			return url;
		}

		public String getKeyword() {
			return keyword;
		}

	}

	public static Payload getMatch(AssetManager assets, String keyword) {
		Payload payload = null;
		if (keyword != null) {
			keyword = keyword.trim();
			// createDictionary assigns the list before reading the file, so after a failed load
			// the list is non-null and later calls do not load again.
			if (dictionary == null) {
				try {
					createDictionary(assets);
				} catch (IOException e) {
					return payload;
				}
			}
			Log.i("MARK", "finding " + keyword);
			String url = null;

			for (Iterator<KeywordUrlPair> iterator = dictionary.iterator(); iterator
					.hasNext();) {
				final KeywordUrlPair kup = iterator.next();
				String keywordTest = null;
				if (kup != null) {
					keywordTest = kup.getKeyword();
				}
				// With duplicate keywords, the earliest row in the file wins.
				if (keywordTest != null && keywordTest.equals(keyword)) {
					url = kup.getUrl();
					break;
				}
			}
			if (url != null) {
				// Every [NAME] marker is replaced with the XML-escaped keyword and [URL] with the
				// XML-escaped found url.
				String payloadStr = payloadTemplate.replace("[NAME]", TextUtils.htmlEncode(keyword))
						.replace("[URL]", TextUtils.htmlEncode(url));
				payload = new Payload(payloadStr);
			}
		}
		return payload;
	}

	public static void createDictionary(AssetManager assets) throws IOException {
		dictionary = new ArrayList<KeywordUrlPair>();
		BufferedReader reader;
		reader = new BufferedReader(new InputStreamReader(
				assets.open("keywords.csv")));
		String line;
		do {
			line = reader.readLine();
			String keyword = null;
			String url = null;
			if (line != null) {
				String[] tolkens = line.split(",");
				try {
					keyword = tolkens[KEYWORD_COL].replace('"', ' ').trim();
					url = tolkens[URL_COL].replace('"', ' ').trim();
					dictionary.add(new KeywordUrlPair(keyword, url));
					Log.i("MARK", "added " + keyword + ", " + url);
				} catch (ArrayIndexOutOfBoundsException e) {
					// not processing row
				}

			}
		} while (line != null);
	}

}
