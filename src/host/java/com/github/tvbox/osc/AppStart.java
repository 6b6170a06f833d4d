/*
 * Starts the app in Robolectric, its host here. The stub server comes up first; the application
 * starts as Android starts it, with the stored line (remembered, so resolveLines keeps it)
 * pointing api_url at the server's config. Once the sites are loaded, SimplePlayActivity is
 * launched with the title given as -Dtitle, and what the screen shows, the activity it opened
 * with its extras, and the main jar prepared in the app's storage are printed.
 */
package com.github.tvbox.osc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.base.MatchState;
import androidx.base.SiteRegistry;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.ui.activity.SimplePlayActivity;
import com.github.tvbox.osc.util.ApiLineStore;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import stubserver.StubServer;

public final class AppStart {

    /**
     * The server starts before the tests so its config url can reach HostApp through the
     * stub.config property, which has to be set before JUnitCore makes Robolectric create the
     * application; the server is stopped before System.exit ends the JVM.
     */
    public static void main(String[] args) throws Exception {
        StubServer server = TestSupport.server();
        System.setProperty("stub.config", server.url("/config.json"));
        System.out.println("stub server: " + server.url("/"));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The application as this host installs it: the line is stored before App starts. */
    public static class HostApp extends App {
        /**
         * Hawk is built with no encryption before anything is stored, and both values are written
         * before super.onCreate so App's startup already finds the remembered flag and the
         * selected line.
         */
        @Override
        public void onCreate() {
            Hawk.init(this).setEncryption(new NoEncryption()).build();
            Hawk.put("remember_api_line", true);
            ApiLineStore.selectLineFromUrl(System.getProperty("stub.config"));
            super.onCreate();
        }
    }

    /**
     * Makes Robolectric create HostApp as the application for this test instead of the one the
     * manifest names.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = HostApp.class)
    public static class Host {
        @Test
        public void start() {
            System.out.println("api_url: " + ApiLineStore.currentUrl());
            // Blocks until the registry holds at least one site, since the listing below needs the
            // loaded sites.
            TestSupport.await(() -> !SiteRegistry.get().sites.isEmpty());
            for (SiteRegistry.Site site : SiteRegistry.get().sites) {
                System.out.println("site " + site.key + " (" + site.displayName() + ", type " + site.type + ") " + site.api);
            }
            // Without -Dtitle the activity is launched with an empty title.
            String title = System.getProperty("title", "");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePlayActivity.class)
                    .putExtra("title", title);
            // Only create() is driven, so the activity goes no further than onCreate; the two
            // screen lines show the texts it set there.
            SimplePlayActivity activity = Robolectric.buildActivity(SimplePlayActivity.class, intent).create().get();
            TextView progress = activity.findViewById(R.id.tvProgress);
            System.out.println("screen: " + ((TextView) activity.findViewById(R.id.tvTitle)).getText());
            System.out.println("screen: " + progress.getText());
            // Prints every later change of the progress text, skipping changes that leave it
            // empty.
            progress.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    if (s.length() > 0) System.out.println("screen: " + s);
                }
            });
            View retry = activity.findViewById(R.id.simpleMatchRetry);
            // Waits for whichever outcome comes first: an activity started, the retry control
            // shown, or the match dialog showing; matchDialog is checked for null since it may not
            // have been made yet.
            TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null
                    || retry.getVisibility() == View.VISIBLE
                    || (activity.matchDialog != null && activity.matchDialog.isShowing()));
            // Unlike the peek in the wait, this takes the started intent off the shadow's queue.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (opened != null) {
                System.out.println("opened " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
            } else if (retry.getVisibility() == View.VISIBLE) {
                System.out.println("screen: " + ((TextView) activity.findViewById(R.id.tvTip)).getText() + " [重试]");
            } else {
                // Otherwise the picker is showing: each item is listed with its source key and id,
                // then whether MatchState still holds a pending source.
                System.out.println("picker:");
                for (MatchState.Item item : activity.matchDialog.items) {
                    System.out.println("  " + item.item.name + " " + item.item.year + " " + item.item.type
                            + " [" + item.sourceKey + "] id " + item.item.id);
                }
                System.out.println(MatchState.hasPending() ? "  换下一个源" : "  (no next source)");
            }
            // The jar sits under the app's files directory; its length is read only after the wait
            // finds it as a regular file.
            File jar = new File(App.instance.getFilesDir(), "csp/main.jar");
            TestSupport.await(jar::isFile);
            System.out.println("main jar prepared: " + jar + " (" + jar.length() + " bytes)");
        }
    }
}
