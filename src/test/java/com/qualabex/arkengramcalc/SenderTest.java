package com.qualabex.arkengramcalc;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SenderTest {
    private final List<String> log = new ArrayList<>();

    private final Sender<Object, String, String> sender = new Sender<Object, String, String>() {
        @Override
        public void execute(Object... params) {
            log.add("run");
        }
    };

    private Sender.Receiver<String, String> receiver(final String name) {
        return new Sender.Receiver<String, String>() {
            @Override
            public void onProgress(String message, String... values) {
                log.add(name + " " + message);
            }

            @Override
            public void onComplete(String... result) {
                log.add(name + " " + result[0]);
            }
        };
    }

    private List<String> sorted() {
        List<String> sorted = new ArrayList<>(log);
        Collections.sort(sorted);
        log.clear();
        return sorted;
    }

    @Test
    public void oneRunAnswersEachQueuedReceiverOnceThenTheCacheUntilCleared() {
        Sender.Receiver<String, String> a = receiver("a");
        sender.get(a);
        sender.get(receiver("b"));
        sender.get(a);
        sender.get(null);
        assertEquals(Arrays.asList("run"), sorted());
        sender.onProgress("half");
        sender.complete("done");
        assertEquals(Arrays.asList("a done", "a half", "b done", "b half"), sorted());
        // answered receivers are dropped
        sender.onProgress("late");
        assertEquals(Arrays.asList(), sorted());
        sender.get(receiver("c"));
        assertEquals(Arrays.asList("c done"), sorted());
        sender.clear();
        sender.get(a);
        sender.complete("again");
        assertEquals(Arrays.asList("a again", "run"), sorted());
    }
}
