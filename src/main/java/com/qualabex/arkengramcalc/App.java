/*
 * Holds app-wide state for the calculator: the shared engram list, the engram icons and the
 * selected character. Engram lists and icons are each loaded once through a Sender, which caches
 * the results and hands them to every receiver that asked while the load ran. The icon load waits
 * on the engram list before it fetches images. The character is read from the object store in the
 * background, then pushed to all registered listeners through onCharacterChange, and saveCharacter
 * writes it back under the same key. clearDatabase drops both caches so the next request loads
 * from the web.
 */
package com.qualabex.arkengramcalc;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import com.qualabex.arkengramcalc.data.ArkCharacter;
import com.qualabex.arkengramcalc.objectstore.StoredObject;
import com.qualabex.arkengramcalc.wiki.Engram;
import com.qualabex.json.JsonObject;

import java.io.File;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class App extends Application {
    /**
     * Set in onCreate, so get returns null before the application object is created.
     */
    private static App _this;

    @Override
    public void onCreate() {
        super.onCreate();
        _this = this;
        // Null receivers start the loads so their results are cached early; the icon load then
        // queues itself behind the engram load, which is already running.
        getEngramLists(null);
        getIcons(null);
        loadCharacter();
    }

    public static App get() {
        return _this;
    }

    public String getStoragePath() {
        // Builds Android/data plus the package name under external storage; the mkdirs result is
        // ignored, so the path is returned even when the folder could not be made.
        File temppath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName());
        temppath.mkdirs();
        return temppath.getAbsolutePath();
    }

    /**
     * Null until loadCharacter finishes; listeners added before then are called only at that
     * point.
     */
    private ArkCharacter character = null;
    private Set<CharacterListener> _characterListeners = new HashSet<>();

    public interface CharacterListener {
        void onCharacterChange(ArkCharacter character);
    }

    public void addCharacterListener(CharacterListener l) {
        _characterListeners.add(l);
        // Replays the current character at once, so a listener added after loading still gets the
        // state; adding the same listener again has no effect on the set.
        if (character != null)
            l.onCharacterChange(character);
    }

    public void removeCharacterListener(CharacterListener l) {
        _characterListeners.remove(l);
    }

    public void onCharacterChange(ArkCharacter character) {
        // Stores the character before notifying, so a saveCharacter call made afterwards writes
        // this one.
        this.character = character;
        for (CharacterListener l : _characterListeners)
            l.onCharacterChange(character);
    }

    public void saveCharacter() {
        // The Character and Selected keys must match the ones loadCharacter reads; nothing is
        // written before a character exists.
        if (character != null)
            StoredObject.put(this, "Character", "Selected", character.toJson().toByteArray());

    }

    public void loadCharacter() {
        new AsyncTaskEx<Object, Object, ArkCharacter>() {
            @Override
            protected ArkCharacter doInBackground(Object... params) {
                final StoredObject obj = StoredObject.get(App.this, "Character", "Selected");
                ArkCharacter ac = null;
                if (obj != null)
                    try {
                        ac = ArkCharacter.fromJson(new JsonObject(obj.getData()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                // A missing record, a parse error or a failed unserialize all fall back to a
                // default character, so this load never hands listeners null.
                if (ac == null)
                    ac = new ArkCharacter();
                return ac;
            }

            @Override
            protected void onPostExecute(ArkCharacter arkCharacter) {
                // Runs after the background step and goes through onCharacterChange so every
                // listener is told.
                onCharacterChange(arkCharacter);
            }
        }.executeEx();
    }

    /**
     * Volatile because clearDatabase sets it on the calling thread while the background load reads
     * and resets it.
     */
    private volatile boolean _downloadAgain;

    /**
     * Only drops cached results, so the next get runs the load again, from the web; the store is
     * cleared once the new index has downloaded. A load already in progress still completes and
     * caches.
     */
    public void clearDatabase() {
        _getEngramLists_sender.clear();
        _icons_sender.clear();
        _downloadAgain = true;
    }

    private final Sender<Object, Object, Object> _getEngramLists_sender = new Sender<Object, Object, Object>() {
        @Override
        public void execute(Object... params) {
            new AsyncTaskEx<Boolean, Object, List<Engram>>() {
                @Override
                protected List<Engram> doInBackground(Boolean... params) {
                    List<Engram> list = _downloadAgain ? null : Engram.fromDatabase(App.this);
                    // Reset before downloading, so only the first load after a clear skips the
                    // database.
                    _downloadAgain = false;
                    // The web is used only after clearDatabase or when the database gives nothing;
                    // an empty list counts as nothing.
                    if (list == null || list.size() == 0) {
                        list = Engram.fromWeb(App.this, new Engram.Listener() {
                            @Override
                            public void downloading(String resourceName) {
                                publishProgress(resourceName);
                            }
                        });
                    }
                    return list;
                }

                @Override
                protected void onProgressUpdate(Object... values) {
                    // Forwards each downloading resource name to this sender's receivers, with no
                    // progress values.
                    onProgress((String) values[0], (Object[]) null);
                }

                @Override
                protected void onPostExecute(List<Engram> list) {
                    // Maps each engram name to its engram and to its index in the list; with
                    // duplicate names the later entry wins in both tables.
                    Hashtable<String, Engram> engramLookup = new Hashtable<>();
                    Hashtable<String, Integer> engramPositionLookup = new Hashtable<>();

                    for (int i = 0; i < list.size(); i++) {
                        Engram engram = list.get(i);
                        engramLookup.put(engram.getEngramName(), engram);
                        engramPositionLookup.put(engram.getEngramName(), i);
                    }
                    // The three results go out in this order, which EngramReceiver relies on when
                    // unpacking them.
                    _getEngramLists_sender.complete(list, engramLookup, engramPositionLookup);
                }

            }.executeEx();
        }
    };

    public void getEngramLists(EngramReceiver receiver) {
        _getEngramLists_sender.get(receiver);
    }

    private final Sender<Object, Object, Hashtable<String, Bitmap>> _icons_sender = new Sender<Object, Object, Hashtable<String, Bitmap>>() {
        @Override
        public void execute(Object... params) {
            // The icon load rides on the engram list: images are fetched only once that list is
            // available, whether cached or fresh.
            EngramReceiver receiver = new EngramReceiver() {
                @Override
                public void onComplete(final List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> _engramPositionLookup) {
                    new AsyncTaskEx<String, Object, Hashtable<String, Bitmap>>() {
                        @Override
                        protected Hashtable<String, Bitmap> doInBackground(String... params) {
                            final Hashtable<String, Bitmap> maps = new Hashtable<>();
                            for (Engram engram: engrams) {
                                // Engrams without an image are skipped; entries are keyed by image
                                // name, so engrams sharing one image keep a single bitmap.
                                final Bitmap map = engram.getImage(App.this);
                                if (map != null) {
                                    maps.put(engram.getImageName(), map);
                                    // Each bitmap is also sent as progress, as name then bitmap,
                                    // so receivers can show icons before the whole set is loaded.
                                    publishProgress(engram.getImageName(), map);
                                }
                            }
                            return maps;
                        }

                        @Override
                        protected void onProgressUpdate(Object... values) {
                            _icons_sender.onProgress(null, values[0], values[1]);
                        }

                        @Override
                        protected void onPostExecute(Hashtable<String, Bitmap> maps) {
                            _icons_sender.complete(maps);
                        }
                    }.executeEx();
                }
            };
            getEngramLists(receiver);
        }
    };

    public void getIcons(IconReceiver iconReceiver) {
        _icons_sender.get(iconReceiver);
    }

    // Total engram points available at each level, indexed by level.
    public static final int[] LEVEL_TOTAL_POINTS = {
            0, //	0
            0, //	1
            8, //	2
            16, //	3
            24, //	4
            32, //	5
            40, //	6
            48, //	7
            56, //	8
            64, //	9
            76, //	10
            88, //	11
            100, //	12
            112, //	13
            124, //	14
            136, //	15
            148, //	16
            160, //	17
            172, //	18
            184, //	19
            200, //	20
            216, //	21
            232, //	22
            248, //	23
            264, //	24
            280, //	25
            296, //	26
            312, //	27
            328, //	28
            344, //	29
            364, //	30
            384, //	31
            404, //	32
            424, //	33
            444, //	34
            464, //	35
            484, //	36
            504, //	37
            524, //	38
            544, //	39
            568, //	40
            592, //	41
            616, //	42
            640, //	43
            664, //	44
            688, //	45
            712, //	46
            736, //	47
            760, //	48
            784, //	49
            812, //	50
            840, //	51
            868, //	52
            896, //	53
            924, //	54
            952, //	55
            980, //	56
            1008, //	57
            1036, //	58
            1064, //	59
            1104, //	60
            1144, //	61
            1184, //	62
            1224, //	63
            1264, //	64
            1304, //	65
            1344, //	66
            1384, //	67
            1424, //	68
            1464, //	69
            1504, //	70
            1544 //	71
    };

}
