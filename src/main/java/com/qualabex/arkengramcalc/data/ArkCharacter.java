/*
 * Holds one player's character: name, level, server and the set of chosen engram names, plus
 * per-level sets of assigned engrams, and converts itself to and from JSON. select and remove keep
 * a running point total, and findUsedPoints recomputes it from the shared engram list.
 * findMinLevel builds on that to give the lowest level that fits both the points spent and the
 * highest required level.
 */
package com.qualabex.arkengramcalc.data;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.EngramReceiver;
import com.qualabex.arkengramcalc.Sender;
import com.qualabex.arkengramcalc.wiki.Engram;
import com.qualabex.json.JsonObject;
import com.qualabex.json.Serializer;
import com.qualabex.json.annotations.CollectionParameterType;
import com.qualabex.json.annotations.Json;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ArkCharacter {
    private int usedPoints = 0;
    public Hashtable<Integer, Integer> pointsPerLevelLookup = new Hashtable<>();
    public Hashtable<String, Integer> assignedLevelLookup = new Hashtable<>();

    @Json(name="name") public String name = "Joe";
    @Json(name="level") public Integer level = 1;
    @Json(name="isPvp") public Boolean isPvp = false;
    @Json(name="server") public String serverName = "local";

    @CollectionParameterType(param=String.class)
    @Json(name="engrams") private HashSet<String> engrams = new HashSet<>();

    /**
     * Keyed by the level written as a string, so level 5 is "5"; each value wraps the set of
     * engram names assigned to that level.
     */
    @CollectionParameterType(param=AssignSet.class)
    @Json(name="assignedEngrams") private Hashtable<String, AssignSet> assigned = new Hashtable<>();

    private Set<String> getEngramsInLevelSet(int level) {
        // Even a read creates an empty set for the level, so looking up a level adds an entry to
        // assigned.
        if (!assigned.containsKey("" + level)) {
            assigned.put("" + level, new AssignSet());
        }
        return assigned.get("" + level).set;
    }

    public String[] getEngramsInLevel(int level) {

        final Set<String> set = getEngramsInLevelSet(level);
        final String[] array = new String[set.size()];
        set.toArray(array);
        return array;
    }

    public void assignEngram(String engram, int currentLevel, int newLevel) {
        // Moves the name between level sets; it is added to newLevel even if it was not in
        // currentLevel.
        getEngramsInLevelSet(currentLevel).remove(engram);
        getEngramsInLevelSet(newLevel).add(engram);
    }

    public void clearEngram() {
        engrams.clear();
        usedPoints = 0;
        pointsPerLevelLookup.clear();
        assignedLevelLookup.clear();
        assigned.clear();
    }

    public boolean isEngramSelected(Engram engram) {
        return isEngramSelected(engram.getEngramName());
    }

    public boolean isEngramSelected(String engramName) {
        return engrams.contains(engramName);
    }

    public void removeEngram(Engram engram) {
        engrams.remove(engram.getEngramName());
        usedPoints -= engram.getEngramPoints();
        // Clears the name from level sets 2 through 71, the last index of the points table.
        for (int i = 2; i < App.LEVEL_TOTAL_POINTS.length; i++) {
            getEngramsInLevelSet(i).remove(engram.getEngramName());
        }
    }

    public void selectEngram(Engram engram) {
        usedPoints += engram.getEngramPoints();
        engrams.add(engram.getEngramName());
        getEngramsInLevelSet(engram.getRequiredLevel()).add(engram.getEngramName());
    }

    public int getUsedPoints() {
        return usedPoints;
    }

    public void findUsedPoints(final Sender.Receiver<Object, Integer> intReceiver) {
        // Captured because the callback parameter named engrams shadows the field.
        final HashSet<String> _engrams = engrams;
        App.get().getEngramLists(new EngramReceiver() {
            @Override
            public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> _engramPositionLookup) {
                int points = 0;
                for (String name: _engrams) {
                    final Engram e = engramLookup.get(name);
                    // Names missing from the current engram list add no points.
                    if (e != null)
                        points += e.getEngramPoints();
                }
                // Stored before the receiver runs, since findMinLevel reads usedPoints in it.
                usedPoints = points;
                intReceiver.onComplete(new Integer[]{points});
            }
        });
    }

    public void findMinLevel(final Sender.Receiver<Object, Integer> intReceiver) {
        final HashSet<String> _engrams = engrams;
        findUsedPoints(new Sender.SimpleReceiver<Object, Integer>() {
            @Override
            public void onComplete(Integer... junk) {
                App.get().getEngramLists(new EngramReceiver() {
                    @Override
                    public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> _engramPositionLookup) {
                        // Starts at 1, so a character with no engrams, or none found in the list,
                        // needs at least level 1.
                        int maxEngramLevel = 1;

                        for (String name : _engrams) {
                            final Engram e = engramLookup.get(name);
                            if (e != null && e.getRequiredLevel() > maxEngramLevel) {
                                maxEngramLevel = e.getRequiredLevel();
                            }
                        }
                        int minPointLevel;
                        // Finds the first level whose total reaches usedPoints: 100 points stops
                        // at level 12, which is exactly 100, and 0 points stops at level 1.
                        for (minPointLevel = 1; minPointLevel < App.LEVEL_TOTAL_POINTS.length; minPointLevel++) {
                            if (App.LEVEL_TOTAL_POINTS[minPointLevel] >= usedPoints)
                                break;
                        }
                        // If usedPoints exceeds 1544 the loop runs off the table at 72, so the
                        // result is clamped to 71.
                        minPointLevel = Math.min(App.LEVEL_TOTAL_POINTS.length - 1, minPointLevel);
                        // The answer is the larger of the two limits; for example, 100 points with
                        // a level 15 engram gives 15.
                        intReceiver.onComplete(new Integer[]{Math.max(maxEngramLevel, minPointLevel)});
                    }
                });
            }
        });
    }

    /**
     * Returns null if serializing fails, after printing the stack trace.
     */
    public JsonObject toJson() {
        JsonObject object = null;
        try {
            object = Serializer.serializeObject(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static ArkCharacter fromJson(JsonObject obj) {
        ArkCharacter character = null;
        try {
            // Returns null on failure; loadCharacter then falls back to a new character.
            character = Serializer.unserializeObject(ArkCharacter.class, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return character;
    }
}
