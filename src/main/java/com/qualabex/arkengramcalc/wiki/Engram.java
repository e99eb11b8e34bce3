package com.qualabex.arkengramcalc.wiki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.qualabex.arkengramcalc.objectstore.StoredObject;
import com.qualabex.arkengramcalc.web.HttpJson;
import com.qualabex.arkengramcalc.web.HttpJsonBuilder;
import com.qualabex.arkengramcalc.web.HttpResult;
import com.qualabex.json.JsonObject;
import com.qualabex.json.Serializer;
import com.qualabex.json.annotations.Json;
import com.qualabex.utils.misc;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents an Engram from the ARK Wiki
 */
public class Engram {
	
	@Json(name="engramName")
	private String _engramName;
	
	@Json(name="imageName")
	private String _imageName;
	
	@Json(name="imageUrl")
	private String _imageUrl;
	
	@Json(name="prep")
	private String _prep;
	
	@Json(name="unlocks")
	private String[] _unlocks;
	
	@Json(name="engrampoints")
	private int _engramPoints;
	
	@Json(name="prerequisite")
	private String[] _prerequisites;
	
	@Json(name="reqlevel")
	private int _reqlevel;
	
	private WeakReference<Bitmap> _image;
	
	/** Gets the name of the engram which is this object's unique identifier */
	public String getEngramName() {
		return _engramName;
	}
	
	/** Gets the name of the image on the Wiki this Engram links to */
	public String getImageName() {
		return _imageName;
	}
	
	/** Gets the URL to the image on the wiki this Engram links to */
	public String getImageUrl() {
		return _imageUrl;
	}
	
	/** Gets the name of the engram linked in this engram's prep field */
	public String getPrep() {
		return _prep;
	}
	
	/** Gets a list of engrams which this engram unlocks when learned */
	public String[] getUnlocks() {
		return _unlocks;
	}
	
	/** Gets the level required to unlock this engram */
	public int getRequiredLevel() {
		return _reqlevel;
	}
	
	/** Gets the number of engram points required to unlock this engram */
	public int getEngramPoints() {
		return _engramPoints;
	}
	
	/** Gets a list of prerequisites required to unlock this engram */
	public String[] getPrerequisites() {
		return _prerequisites;
	}
	
	/** Gets the image associated with this engram */
	public Bitmap getImage(Context context) {
		// The Bitmap is held only weakly, so it can be reclaimed at any time and is then decoded
		// again from the stored file.
		if (_image != null && _image.get() != null)
			return _image.get();
		// A missing URL is looked up once and the engram is saved again, so later calls skip this
		// lookup.
		if (misc.isEmptyOrNull(_imageUrl))
		{
			_imageUrl = WikiQueries.getImageUrl(context, _imageName);
			StoredObject.put(context, "Engram", _engramName, toJson().toByteArray());
		}
		// Images are stored under their image name, so engrams sharing an image share one stored
		// copy.
		StoredObject obj = StoredObject.get(context, "EngramImage", _imageName);
		if (obj == null) {
			try {
				if (_imageUrl == null)
					return null;
				HttpJsonBuilder builder = new HttpJsonBuilder().path(_imageUrl);
				// The result comes back either as a downloaded file or as an in-memory byte array.
				// Both branches scale the image and store it as a PNG.
				HttpResult result = HttpJson.run(context, builder.build());
				if (result.isFile()) {
					Bitmap temp = BitmapFactory.decodeFile(result.getFile().getAbsolutePath());
					temp = resizeBitmap(temp);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					temp.compress(Bitmap.CompressFormat.PNG, 100, bout);
					bout.close();
					// The scaled copy is recycled once its PNG bytes are taken, so only the decode
					// from storage below is returned.
					temp.recycle();
					obj = StoredObject.put(context, "EngramImage", _imageName, bout.toByteArray(), _imageName);
				} else {
					byte[] data = result.getByteArray();
					Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length);
					temp = resizeBitmap(temp);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					temp.compress(Bitmap.CompressFormat.PNG, 100, bout);
					bout.close();
					temp.recycle();
					obj = StoredObject.put(context, "EngramImage", _imageName, bout.toByteArray(), _imageName);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (obj == null)
			return null;
		try {
			_image = new WeakReference<Bitmap>(BitmapFactory.decodeFile(obj.getFile().getAbsolutePath()));
			return _image.get();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Scales the image to fit within 96x96 while keeping its aspect ratio. For example, 200x100
	 * becomes 96x48.
	 */
	private Bitmap resizeBitmap(Bitmap src)
	{
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0.0f, 0.0f, src.getWidth(), src.getHeight()), new RectF(0.0f, 0.0f, 96.0f, 96.0f), Matrix.ScaleToFit.CENTER);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}
	
	/** Converts this Engram object to a JsonObject*/
	public JsonObject toJson()
	{
		try {
			return Serializer.serializeObject(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/** Converts a JsonObject into an Engram object */
	public static Engram fromJson(JsonObject json)
	{
		try {
			return Serializer.unserializeObject(Engram.class, json);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public Engram() {}
	
	/**
	 * Fields the wikitext lacks keep their defaults of 0 or null. Each one is parsed separately,
	 * so one failure does not stop the rest.
	 */
	private Engram(Context context, String engramName, String imageName, String wikitext) {
		_engramName = engramName;
		_imageName = imageName;
		try {
			_reqlevel = Integer.parseInt(parseItemField(wikitext, "reqlevel"));
		} catch (Exception ex) {
			ex.printStackTrace();
			// Some pages name this field "requiredlevel" instead of "reqlevel".
			try {
				_reqlevel = Integer.parseInt(parseItemField(wikitext, "requiredlevel"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			_engramPoints = Integer.parseInt(parseItemField(wikitext, "engrampoints"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			_unlocks = WikiQueries.extractLinks(parseItemField(wikitext, "unlocks")).toArray(new String[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// Only the first link in the prep field is kept.
			_prep = WikiQueries.extractLinks(parseItemField(wikitext, "prep").trim()).get(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			String temp = parseItemField(wikitext, "prerequisite").trim();
			if (misc.isEmptyOrNull(temp) == false)
			{
				List<String> list = WikiQueries.extractLinks(temp);
				// When the field holds no links, _prerequisites stays null rather than becoming an
				// empty array.
				if (list.size() > 0)
				{
					_prerequisites = new String[list.size()];
					for (int i = 0; i < list.size(); i++)
						_prerequisites[i] = list.get(i);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Gets a list of Engrams built from engrams in the local Engram database */
	public static List<Engram> fromDatabase(Context context) {
		// If fromJson fails for an entry, the list can hold a null in its place.
		List<StoredObject> objs = StoredObject.list(context, "Engram");
		List<Engram> engrams = new LinkedList<Engram>();
		for (StoredObject obj : objs) {
			try {
				Engram engram = fromJson(new JsonObject(obj.getData()));
				engrams.add(engram);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return engrams;
	}
	
	/** Clears out the local engram database */
	public static void clearDatabase(Context context)
	{
		List<StoredObject> objs = StoredObject.list(context, "Engram");
		for (StoredObject obj : objs)
			StoredObject.delete(context, obj);
		objs = StoredObject.list(context, "EngramImage");
		for (StoredObject obj : objs)
			StoredObject.delete(context, obj);
	}
	
	/** Downloads all known engrams from the wiki. */
	public static List<Engram> fromWeb(Context context, Listener listener)
	{
		List<Engram> engrams = new LinkedList<Engram>();
		listener.downloading("Downloading\nengram index");
		String indexPage = WikiQueries.getPage(context, "Engrams");
		if (misc.isEmptyOrNull(indexPage) == true) {
			listener.downloading("Could not download data,\nplease check your connection.");
			return engrams;
		}
		// The database is cleared only once the index has downloaded, so a failed download
		// leaves it as it was.
		listener.downloading("Clearing Database\n ");
		clearDatabase(context);
		// The parentheses form a regex group, so this splits on the literal text "EP To Unlock".
		// Text before the first occurrence is skipped.
		String[] sections = indexPage.split("(EP To Unlock)");
		List<String> engramNames = new LinkedList<String>();
		List<String> engramImages = new LinkedList<String>();
		for (int i = 1; i < sections.length; i++) {
			// Text before the first table row is skipped. A row that fails to parse is dropped
			// silently.
			String[] rows = sections[i].split("\\{\\{Engrams Table\\|");
			for (int j = 1; j < rows.length; j++) {
				try {
					String engramName = getTitleFromRow(rows[j]);
					String imageName = getImageFromRow(rows[j]);
					engramNames.add(engramName);
					engramImages.add(imageName);
				} catch (Exception ex) {
				}
			}
		}
		Hashtable<String, String> engramIndex = new Hashtable<String, String>();
		// Titles are fetched 50 per request. For example, 120 names are fetched as 0-50, 50-100
		// and 100-120.
		for (int i = 0; i < engramNames.size(); i += 50) {
			Hashtable<String, String> result;
			if (i + 50 >= engramNames.size()) {
				listener.downloading("Downloading\nengrams " + i + " to " + engramNames.size());
				result = WikiQueries.getPages(context, engramNames.subList(i, engramNames.size()));
			} else {
				listener.downloading("Downloading\nengrams " + i + " to " + engramNames.size());
				result = WikiQueries.getPages(context, engramNames.subList(i, i + 50));
			}
			// A failed batch is skipped. Its engrams then find no wikitext below and keep only
			// their name and image.
			if (result != null && result.size() > 0) {
				engramIndex.putAll(result);
			}
		}
		listener.downloading("Saving engramgs\nto database...\n");
		for (int i = 0; i < engramNames.size(); i++) {
			try {
				listener.downloading("Saving engrams to database...\n" + engramNames.get(i));
				// A null wikitext makes every field parse fail, but the engram is still stored.
				Engram engram = new Engram(context, engramNames.get(i), engramImages.get(i), engramIndex.get(engramNames.get(i)));
				StoredObject.put(context, "Engram", engram._engramName, engram.toJson().toByteArray());
				engrams.add(engram);
			} catch (Exception ex) {
			}
		}
		listener.downloading("Download\nComplete!");
		return engrams;
	}
	
	/**
	 * Returns the text after the first occurrence of column, after its "=", up to the end of that
	 * line. For example, "|reqlevel = 12\n" gives "12". The column is treated as a regex. A
	 * missing column throws.
	 */
	private static String parseItemField(String wikitext, String column) {
		return wikitext.split(column)[1].split("\\=")[1].split("\\n")[0].trim();
	}
	
	/**
	 * Both this and getTitleFromRow take the first cell, so an engram's image name equals its
	 * name.
	 */
	private static String getImageFromRow(String row) {
		String[] cells = row.split("\\|");
		return cells[0].trim();
	}
	
	private static String getTitleFromRow(String row) {
		String[] cells = row.split("\\|");
		return cells[0].trim();
	}
	
	/** Represents an object that responds to download events from fromWeb() */
	public interface Listener {
		/** Called to notify of a download */
		public void downloading(String message);
	}
}
