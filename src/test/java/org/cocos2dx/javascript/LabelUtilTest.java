/*
 * Tests launch stubs/LabelServer.java once per class as a separate process serving a temporary
 * folder, then before each test rewrite that folder's files, point LabelUtil at the server through
 * system properties and reset its singleton. LabelUtil loads asynchronously, so each test calls
 * init and then steps Robolectric's main looper with runLooperUntil until the expected answer
 * appears. The server reads places.txt on every request, so a test can call place() mid-run to
 * change the reported location. The folder is shared by all tests, which is why setUp rewrites
 * every file.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LabelUtil's jobs, as a game calls them, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LabelUtilTest {

    private static final String COMMON_PLACE = "北京市";      // 北京, id 2: not blocked
    private static final String BLOCKED_PLACE = "广东省广州市"; // 广东, id 1: blocked

    private static Process stub;
    private static Path data;
    private static String stubUrl;
    private Application app;

    @BeforeClass
    public static void startStub() throws IOException {
        data = Files.createTempDirectory("labels");
        // The script path is relative, so the tests must run with the project root as the working
        // directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port "0" lets the server choose a free port, which it reports on its first output line.
        stub = new ProcessBuilder(java, "stubs/LabelServer.java", "0", data.toString()).redirectErrorStream(true).start();
        // readLine blocks until the server prints, and it prints only after server.start(), so the
        // server is listening before any test runs.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        stubUrl = line.split(" ")[2];
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Restores the default files, since refreshBringsInTheNewConfig and others overwrite
        // game.json in the shared folder.
        write("config.json", "{\"code\":1000,\"data\":[{\"id\":1,\"name\":\"广东\"},{\"id\":2,\"name\":\"北京\"}]}");
        writeGame(1000, "1", 1);
        place(COMMON_PLACE);
        // The server matches only the path /cityjson and ignores the query string.
        System.setProperty("label.locationUrl", stubUrl + "/cityjson?ie=utf-8");
        System.setProperty("label.serverBaseUrl", stubUrl + "/label");
        // The server answers from the last path segment alone, so /backup/game.json serves the
        // same file as /label/game.json; the failure test relies on this.
        System.setProperty("label.serverBaseUrl2", stubUrl + "/backup");
        // Nulling the private static field makes getInstance build a fresh object, so state loaded
        // in one test cannot answer for the next.
        Field instance = LabelUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void commonProvinceIsAnsweredFromCommon() throws Exception {
        LabelUtil.getInstance().init(app, "game");
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
        // For a common province, video is 0 in common and "unknown" has no entry, so both are
        // expected to be false.
        assertFalse(LabelUtil.getInstance().labelValue(app, "video"));
        assertFalse(LabelUtil.getInstance().labelValue(app, "unknown"));
    }

    @Test
    public void blockedProvinceIsAnsweredFromSpecial() throws Exception {
        place(BLOCKED_PLACE);
        LabelUtil.getInstance().init(app, "game");
        // For a blocked province, special applies, where video is 1 and ad is 0.
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "video"));
        assertFalse(LabelUtil.getInstance().labelValue(app, "ad"));
    }

    @Test
    public void selfValueIsTheConfiguredNumberElseTheDefault() throws Exception {
        LabelUtil.getInstance().init(app, "game");
        // The selfswitch value is the string "30", and it is expected back as the int 30.
        runLooperUntil(() -> LabelUtil.getInstance().getSelfValue("gap", -1) == 30);
        assertEquals(5, LabelUtil.getInstance().getSelfValue("unknown", 5));
    }

    @Test
    public void refreshBringsInTheNewConfig() throws Exception {
        LabelUtil.getInstance().init(app, "game");
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
        writeGame(1000, "1", 0);
        LabelUtil.getInstance().reGetLabelConfig();
        runLooperUntil(() -> !LabelUtil.getInstance().labelValue(app, "ad"));
    }

    @Test
    public void failuresAreRetriedWithGrowingDelaysThenTheBackupIsUsed() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with no listener, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("label.serverBaseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/label");
        }
        // Under Robolectric this clock only moves when the looper is idled, so the elapsed time
        // measures the retry delays, not real time.
        long start = SystemClock.uptimeMillis();
        LabelUtil.getInstance().init(app, "game");
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
        // the tenth failure comes after delays of 0 + 1 + ... + 8 seconds
        assertTrue(SystemClock.uptimeMillis() - start >= 36000);
    }

    @Test
    public void noAnswerBeforeTheLoadNorOffline() throws Exception {
        // An empty places.txt makes the server leave out cname, so the province is unknown.
        place("");
        LabelUtil.getInstance().init(app, "game");
        runLooperUntil(() -> LabelUtil.getInstance().getSelfValue("gap", -1) == 30);
        assertFalse("the caller's province is not known yet", LabelUtil.getInstance().labelValue(app, "ad"));
        place(COMMON_PLACE);
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, labelValue is expected to answer false even after the load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(LabelUtil.getInstance().labelValue(app, "ad"));
    }

    @Test
    public void answerWhoseCodeIsNot1000IsAskedAgain() throws Exception {
        writeGame(500, "1", 1);
        LabelUtil.getInstance().init(app, "game");
        // the only message that a load with this answer posts is the retry of the label config
        awaitRetry();
        // Nothing has loaded yet, so the default -1 comes back.
        assertEquals(-1, LabelUtil.getInstance().getSelfValue("gap", -1));
        writeGame(1000, "1", 1);
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
    }

    @Test
    public void locationPageWithoutJsonIsAskedAgain() throws Exception {
        // The page has no returnCitySN JSON, standing for a sign-in portal.
        write("portal.html", "<html>sign in</html>");
        System.setProperty("label.locationUrl", stubUrl + "/portal.html");
        LabelUtil.getInstance().init(app, "game");
        awaitRetry();
        write("portal.html", "var returnCitySN = {\"cname\": \"" + COMMON_PLACE + "\"};");
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
    }

    @Test
    public void emptyBlockedAnswersFromCommonWithoutTheProvince() throws Exception {
        place("");
        writeGame(1000, "", 1);
        LabelUtil.getInstance().init(app, "game");
        runLooperUntil(() -> LabelUtil.getInstance().labelValue(app, "ad"));
    }

    /** Waits until a message, a retry, is posted to the main looper. */
    private static void awaitRetry() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Sleeps in real time without idling the looper, so a posted retry stays queued rather
        // than running; a zero time means the queue is empty.
        while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
            assertTrue("no retry was posted", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, its clock a second on each turn, until the condition holds. */
    private static void runLooperUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, 20 seconds, independent of the simulated looper clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The real-time pause lets work outside the looper progress before the next step of
            // the simulated clock.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Serves game.json: blocked ids, ad at commonAd in common and 0 in special, video the other way round. */
    private static void writeGame(int code, String blocked, int commonAd) throws IOException {
        // The server returns the body as it is written, so a code other than 1000 reaches
        // LabelUtil unchanged.
        write("game.json", "{\"code\":" + code + ",\"data\":{\"blocked\":\"" + blocked + "\","
                + "\"special\":[{\"switchname\":\"ad\",\"switchvalue\":0},{\"switchname\":\"video\",\"switchvalue\":1}],"
                + "\"common\":[{\"switchname\":\"ad\",\"switchvalue\":" + commonAd + "},{\"switchname\":\"video\",\"switchvalue\":0}],"
                + "\"selfswitch\":[{\"switchname\":\"gap\",\"switchvalue\":\"30\"}]}}");
    }

    private static void place(String place) throws IOException {
        write("places.txt", place.isEmpty() ? "" : "127.0.0.1 " + place + "\n");
    }

    private static void write(String file, String content) throws IOException {
        // Files.write truncates an existing file, so each call replaces the previous content.
        Files.write(data.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }
}
