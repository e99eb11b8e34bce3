/*
 * Runs one shared piece of work for many callers and caches its result. get queues the receiver
 * while work runs, answers at once from the cache, or else starts execute. The subclass must call
 * complete when done, which stores the results, notifies and drops the queued receivers, and makes
 * later gets answer from the cache. clear drops the cache only, so a run in progress still
 * finishes and fills it.
 */
package com.qualabex.arkengramcalc;

import java.util.HashSet;
import java.util.Set;

public abstract class Sender<Params, Progress, Result> {
    private Set<Receiver<Progress, Result>> _receivers = new HashSet<>();
    private boolean _isRunning;
    private Result[] _results = null;

    public interface Receiver<Progress, Result> {
        void onProgress(String message, Progress... values);
        void onComplete(Result... result);
    }

    abstract static public class SimpleReceiver<Progress, Result> implements Receiver<Progress, Result> {
        @Override
        public void onProgress(String message, Progress... values){}
    }

    public abstract void execute(Params... params);

    // Queues the receiver while running, answers from cached results when done, otherwise starts the work.
    public void get(Receiver<Progress, Result> receiver, Params... params) {
        // Null receivers only trigger or join the work; they are never stored.
        if (_isRunning && _results == null) {
            if (receiver != null)
                _receivers.add(receiver);
        } else if (!_isRunning && _results != null) {
            if (receiver != null)
                receiver.onComplete(_results);
        } else {
            _isRunning = true;
            if (receiver != null)
                _receivers.add(receiver);
            execute(params);
        }
    }

    public void clear() {
        _results = null;
    }

    public void onProgress(String message, Progress... progress) {
        for (Receiver<Progress, Result> r : _receivers)
            r.onProgress(message, progress);
    }

    public void complete(Result... result) {
        _results = result;
        _isRunning = false;
        for (Receiver<Progress, Result> r : _receivers)
            r.onComplete(result);
        _receivers.clear();
    }
}
