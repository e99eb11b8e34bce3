/*
 * Adapts the sender's array of results to a typed callback, unpacking list, name lookup and
 * position lookup in the order App completes them.
 */
package com.qualabex.arkengramcalc;

import com.qualabex.arkengramcalc.wiki.Engram;

import java.util.Hashtable;
import java.util.List;

public abstract class EngramReceiver extends Sender.SimpleReceiver<Object, Object> {
    @Override
    public void onComplete(Object... objects) {
        onComplete((List<Engram>)objects[0], (Hashtable<String, Engram>)objects[1], (Hashtable<String, Integer>)objects[2]);
    }
    abstract public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> engramPositionLookup);
}
