package com.quaveren.jijian.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.utils.Utils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final File FIRST = new File("/sdcard/Android/data/com.quaveren.jijian/files/first");

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @After
    public void forget() {
        FIRST.delete();
    }

    @Test
    public void startsToHomeWithConsentAndBothTemplateRows() {
        FIRST.delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View consent = activity.findViewById(R.id.first_view);
        assertEquals(View.VISIBLE, consent.getVisibility());
        ViewGroup rows = activity.findViewById(R.id.container);
        StandIn.idleUntil(() -> rows.getChildCount() == 2);
        String shown = texts(rows);
        assertTrue(shown, shown.contains("动感卡点") && shown.contains("时尚潮流"));

        activity.findViewById(R.id.agree).performClick();
        assertEquals(View.GONE, consent.getVisibility());
        assertFalse(Utils.ifFirst());
        View again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.first_view);
        assertEquals(View.GONE, again.getVisibility());
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
