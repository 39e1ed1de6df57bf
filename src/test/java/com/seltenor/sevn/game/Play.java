package com.seltenor.sevn.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The play command (see README): starts the game and feeds it the moves of the file named by
 * -Dplay, one a line: "tap X Y", "drag X1 Y1 X2 Y2", "key CODE [HOLD_MS]", "wait MS",
 * "shot NAME" (target/play/NAME.png). Coordinates are on the 533x320 screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class Play {
    @Test
    public void play() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
            String[] w = line.trim().split("\\s+");
            System.out.println("> " + line);
            switch (w[0]) {
                case "tap":
                    host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "drag":
                    host.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    break;
                case "key":
                    host.key(Integer.parseInt(w[1]), w.length > 2 ? Long.parseLong(w[2]) : 100);
                    break;
                case "wait":
                    host.waitMs(Long.parseLong(w[1]));
                    break;
                case "shot":
                    System.out.println("wrote " + host.shot(w[1]));
                    break;
                default:
                    break;
            }
        }
    }
}
