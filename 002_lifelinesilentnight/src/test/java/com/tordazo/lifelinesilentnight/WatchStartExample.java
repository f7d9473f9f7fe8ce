package com.tordazo.lifelinesilentnight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the watch app the way the watch would and prints the story list once a choice is
 * waiting. Row types: 0 text, 1 choice, 2 spinner, 3 game over, 6 choice made, 7 name, 8 seal.
 */
@RunWith(WatchRunner.class)
public class WatchStartExample {
    WatchHost host;

    @Test
    public void start() throws Exception {
        host = new WatchHost();
        MainActivity main = host.launch();
        host.waitFor(main, 1);
        for (String row : WatchHost.rows(main)) {
            System.out.println(row);
        }
    }

    @After
    public void tearDown() {
        host.close();
    }
}
