package com.qualabex.arkengramcalc.wiki;

import android.content.Context;
import android.util.Log;

import com.qualabex.arkengramcalc.web.HttpJson;
import com.qualabex.arkengramcalc.web.HttpJsonBuilder;
import com.qualabex.arkengramcalc.web.HttpResult;
import com.qualabex.json.JsonObject;
import com.qualabex.utils.misc;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WikiQueries {
	
	private static final String TAG = "WikiQueries";
	
	/** A redirect page, in any case and with or without a space before its link. */
	private static final String REDIRECT = "(?is)#REDIRECT\\s*\\[\\[.*";
	
	/** The wiki's address, which the system property arkengramcalc.wiki can point elsewhere. */
	private static String wiki() {
		return System.getProperty("arkengramcalc.wiki", "http://ark.gamepedia.com");
	}
	
	/**
	 * The titles must already be URL-escaped, with several joined by "|". Returns the
	 * "query.pages" object keyed by page id, or null on any failure.
	 */
	public static JsonObject query(Context context, String titles) {
		try {
			HttpJsonBuilder builder = new HttpJsonBuilder().path(wiki() + "/api.php?format=json&action=query&prop=revisions&rvprop=content&titles=" + titles);
			HttpResult result = HttpJson.run(context, builder.build());
			return result.getJsonObject().getJsonObject("query.pages");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static String getPage(Context context, String title) {
		return getPage(context, title, 10);
	}
	
	private static String getPage(Context context, String title, int redirects) {
		try {
			JsonObject result = query(context, misc.escapeForURL(title));
			// Only the first page in the result is read.
			String id = result.keys().next();
			String wikitext = result.getString(id + ".revisions.0.*");
			try {
				// Redirects are followed through their first link, at most 10 deep. If that fails,
				// the redirect text itself is returned.
				if (redirects > 0 && wikitext.matches(REDIRECT) == true)
					wikitext = getPage(context, extractLinks(wikitext).get(0), redirects - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return wikitext;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static Hashtable<String, String> getPages(Context context, List<String> titles) {
		try {
			// escape each title and join them with "|"
			String qualifiedTitles = "";
			for (int i = 0; i < titles.size(); i++) {
				// The MediaWiki API accepts at most 50 titles per query for normal clients, which
				// is why fromWeb batches by 50.
				qualifiedTitles += misc.escapeForURL(titles.get(i));
				if (i < titles.size() - 1)
					qualifiedTitles += "|";
			}
			// get the pages json from the wiki site
			JsonObject result = query(context, qualifiedTitles);
			// extract the pages from the json object
			Hashtable<String, String> pages = new Hashtable<String, String>();
			Iterator<String> iter = result.keys();
			while (iter.hasNext()) {
				String id = iter.next();
				JsonObject obj = result.getJsonObject(id);
				try {
					String wikitext = obj.getString("revisions.0.*");
					if (wikitext.matches(REDIRECT) == true)
						wikitext = getPage(context, extractLinks(wikitext).get(0));
					// Each page is keyed by the title in the response, not by the redirect target, so
					// callers look it up by the name they asked for.
					pages.put(obj.getString("title"), wikitext);
				} catch (Exception ex) {
					// A missing page, or a redirect that can't be followed, is left out alone.
					ex.printStackTrace();
				}
			}
			return pages;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static List<String> extractLinks(String wikitext) {
		List<String> items = new LinkedList<String>();
		// Text with no "[[" throws at the split and is skipped. Piped links keep their "|label".
		// For example, "[[Stone Pick]] [[File:a.png]]" gives only "Stone Pick".
		String[] links = wikitext.split("(]])");
		for (int i = 0; i < links.length; i++) {
			try {
				String link = links[i].split("\\[\\[")[1].trim();
				if (misc.isEmptyOrNull(link) == false && link.startsWith("File") == false)
					items.add(link);
			} catch (Exception ex) {}
		}
		return items;
	}
	
	public static String getImageUrl(Context context, String imageName) {
		try {
			// Spaces become underscores and ".png" is appended, so only PNG files are looked up.
			HttpJsonBuilder builder = new HttpJsonBuilder().path(wiki() + "/api.php?action=query&prop=imageinfo&iiprop=url&format=json&titles=File:" + imageName.replaceAll(" ", "_") + ".png");
			HttpResult result = HttpJson.run(context, builder.build());
			JsonObject pObj = result.getJsonObject().getJsonObject("query.pages");
			String id = pObj.keys().next();
			Log.v(TAG, id);
			return pObj.getString(id + ".imageinfo.0.url");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
