package com.quaveren.jijian.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.data.ActionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OkHttpPoolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String base;

    @Before
    public void serve() {
        base = StandIn.serve();
    }

    @After
    public void restore() {
        System.setProperty("jijian.server", base);
    }

    @Test
    public void theSettingSendsEveryHostToTheServerKeepingPathAndQuery() throws Exception {
        String answer = OkHttpPool.request("https://api.templates.example/source/category/list", "{\"type\":1}");
        // The answer is passed as the assertion message, so a failure prints the body that came
        // back.
        assertTrue(answer, answer.contains("动感卡点"));
        // Only the scheme and host are swapped for the server's base; "/media/covers/red.png" and
        // "?v=2" stay as they are.
        assertEquals(base + "/media/covers/red.png?v=2",
                OkHttpPool.urlChange("https://cdn.example/media/covers/red.png?v=2").toString());
        // A local file path has no host to swap, and urlChange gives null for it.
        assertNull(OkHttpPool.urlChange("/sdcard/a.png"));

        System.clearProperty("jijian.server");
        // With no property set, urlChange gives back the URL it was given.
        assertEquals("https://cdn.example/a.png", OkHttpPool.urlChange("https://cdn.example/a.png").toString());
        assertTrue(OkHttpPool.request(base + "/source/category/list", "{\"type\":1}").contains("动感卡点"));
    }

    @Test
    public void catalogueKeepsServerOrderAndStartsEachListWithNone() throws Exception {
        // The list starts with a stale entry so that the assertion below shows getDataList
        // replaces its contents rather than adding to them.
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("old"));
        HashMap<String, List<ActionItem>> map = OkHttpPool.getDataList(14, titles, true, false);
        assertEquals(Arrays.asList("人像", "风景"), titles);
        List<ActionItem> portrait = map.get("人像");
        // names() ends each name with '|', so three items give three bars; the first item is the
        // added one, with an empty actionType.
        assertEquals("无|白皙|奶油|", names(portrait));
        assertEquals("", portrait.get(0).actionType);
        assertTrue(portrait.get(1).actionType, portrait.get(1).actionType.startsWith(base + "/packages/"));
        // With the third argument false, no item is added at the front, so only the two server
        // items remain; titles is reused from the call above.
        assertEquals("胶片|黑白|", names(OkHttpPool.getDataList(14, titles, false, false).get("风景")));
    }

    @Test
    public void errorAnswersAndAnUnreachableServerFailWithoutCrash() throws Exception {
        try {
            OkHttpPool.request("https://api.templates.example/no/such/endpoint", "{}");
            fail();
        } catch (IOException e) {
            // The exact message shows that the HTTP status is turned into an IOException and not
            // into an empty answer.
            assertEquals("Unexpected code 404", e.getMessage());
        }
        File dir = tmp.getRoot();
        downloadFails(base + "/media/none.png", dir);
        // A failed download leaves no file named after the last part of the URL.
        assertFalse(new File(dir, "none.png").exists());

        // Nothing listens on port 1 of the loopback address, so every connection is refused at
        // once and the tests do not wait on a timeout.
        System.setProperty("jijian.server", "http://127.0.0.1:1");
        try {
            OkHttpPool.request("https://api.templates.example/source/category/list", "{\"type\":1}");
            fail();
        } catch (IOException expected) {
        }
        // The cdn URL is also sent to the dead server, so this download fails even though the same
        // file exists on the real server.
        downloadFails("https://cdn.example/media/covers/red.png", dir);
        assertFalse(new File(dir, "red.png").exists());
    }

    /** Downloads url and checks that the listener's onFail (not onSuccess) is called. */
    private static void downloadFails(String url, File dir) throws Exception {
        // The future is completed from whichever thread calls the listener: with null on success
        // and with the exception on failure.
        CompletableFuture<Exception> result = new CompletableFuture<>();
        OkHttpPool.download(url, dir.getPath(), new OkHttpPool.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                result.complete(null);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFail(Exception e) {
                result.complete(e);
            }
        });
        // The test fails either way: onSuccess gives null and assertNotNull fails, and a listener
        // that is never called makes get throw a TimeoutException after 10 s.
        assertNotNull(url, result.get(10, TimeUnit.SECONDS));
    }

    private static String names(List<ActionItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ActionItem item : items) {
            sb.append(item.actionName).append('|');
        }
        return sb.toString();
    }
}
