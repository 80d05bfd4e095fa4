/*
 * Gives each Robolectric test a fresh app state and its own VK API server. Before each test it
 * nulls four static singletons, opens DBHelper, copies the server's data file to a temp file,
 * starts VkApiServer on the copy and publishes its URL in vk.api.url; after each test it stops the
 * server. Subclasses build state with signIn, storeGroup and addPost, and start MainActivity with
 * startMain. They advance the main looper with idle, waitFor or settle while requests answer on
 * other threads.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.ImageLoader;
import ru.pelnetia.vknotification.helpers.NotificationHelper;
import vkapi.server.VkApiServer;

/**
 * Starts the VK API stand-in on a copy of its data file, points vk.api.url at it, and clears the
 * app's singletons, which Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected VkApiServer server;
    protected File data;
    protected DBHelper db;

    @Before
    public void startServer() throws Exception {
        // Nulling these static fields makes each getInstance build a new object for this test. If
        // a field is renamed, getDeclaredField throws and every test fails in setup.
        for (Field field : new Field[]{DBHelper.class.getDeclaredField("instance"), ImageLoader.class.getDeclaredField("mInstance"),
                NotificationHelper.class.getDeclaredField("instance"), VKSdk.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(app);
        // Each test edits its own copy, so addPost never changes the file under stubs or the next
        // test's data.
        data = File.createTempFile("vk-data", ".json");
        data.deleteOnExit();
        Files.copy(new File("stubs/server/vk-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new VkApiServer(data, new File("stubs/server/files"));
        // Requests find the server through this property, so a test that starts another server
        // must set the property again.
        System.setProperty("vk.api.url", server.getApiUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn() {
        // Saves an access token under user_token so the app starts signed in.
        new VKAccessToken("test-token", 0, "100").saveTokenToSharedPreferences(app, "user_token");
    }

    protected CheckedGroup storeGroup(int id, String screenName, boolean enabled, int posts) {
        CheckedGroup group = new CheckedGroup();
        group.id = id;
        group.name = screenName;
        group.screen_name = screenName;
        group.icon_url = server.getAddress() + "/files/icon.png";
        group.scan_time = -1;
        group.enabled = enabled;
        group.posts = group.show_posts = group.notify_posts = posts;
        db.addGroup(group);
        return group;
    }

    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected ListView groupList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Adds a post to the stand-in's data file; the next request sees it. */
    protected void addPost(String post) throws Exception {
        // The whole file is read and rewritten. Its root needs a posts array and post must be JSON
        // object text, or JSONException is thrown.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("posts").put(new JSONObject(post));
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    protected static void idle() {
        // Runs only tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock and the background requests until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 300 rounds of 100 ms looper time plus 20 ms real sleep. That is about 30
        // s of looper time and at least 6 s of real time before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Gives the background requests about a second to answer, for checks that nothing happens. */
    protected static void settle() throws InterruptedException {
        // Ten rounds of 100 ms on each clock; settle asserts nothing itself.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
