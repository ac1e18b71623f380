package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, not a test: a game's part under Robolectric, the Android host here. Run it with the
 * README's command: it loads label -Dexample.label, then prints labelValue for each name of
 * -Dexample.switches and getSelfValue for each name:default of -Dexample.values.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelExample {

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        LabelUtil.getInstance().init(application, System.getProperty("example.label", "demo"));
        // LabelUtil has no "loaded" callback: run the main looper, its clock moving on, for a while
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (String name : System.getProperty("example.switches", "").split(",")) {
            if (!name.isEmpty()) {
                System.out.println("labelValue " + name + " = " + LabelUtil.getInstance().labelValue(application, name));
            }
        }
        for (String value : System.getProperty("example.values", "").split(",")) {
            if (!value.isEmpty()) {
                String[] nameAndDefault = value.split(":");
                int got = LabelUtil.getInstance().getSelfValue(nameAndDefault[0], Integer.parseInt(nameAndDefault[1]));
                System.out.println("getSelfValue " + nameAndDefault[0] + " = " + got);
            }
        }
    }
}
