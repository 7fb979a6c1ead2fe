/*
 * Exercises the text style and bubble panels of the editor on one new text track over a 6 s video,
 * checking each choice on the SXTextTrack and, for colours, in the project JSON the engine saves.
 * The tests build on TextRigFixture, so the editor that TextRig.start opens is closed after each
 * test.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.types.SXTextAlignmentType;
import com.quaveren.sxedit.types.SXTextDirectionType;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TextStyleTest extends TextRigFixture {
    /**
     * Opens the text menu, creates a text, then switches the panel to the given tab. The new text
     * is the only track of type 2, so it is returned as index 0.
     */
    private static SXTextTrack newText(EditActivity a, String tab) {
        TextRig.menu(a, "文本");
        TextRig.menu(a, "新建文本");
        TextRig.find(a.findViewById(R.id.title_recycler), tab).performClick();
        TextRig.until(() -> true);
        return (SXTextTrack) TextRig.tracks(2).get(0);
    }

    @Test
    public void stylesFontColoursStrokeSpacingAlignmentAndPreset() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 6));
        SXTextTrack text = newText(a, "样式");

        // The font entry is clicked again on each pass of the main looper until the track's font
        // path ends in .ttf. Only then does the file on disk have content to check.
        TextRig.until(() -> {
            TextRig.find(a.findViewById(R.id.rv_1), "锐字真言体").performClick();
            return text.getFontFile().endsWith(".ttf");
        });
        assertTrue(text.getFontFile(), new File(text.getFontFile()).length() > 0);
        TextRig.find(a.findViewById(R.id.rv_1), "系统").performClick();
        // Choosing the system entry points the track at the system CJK font instead of a
        // downloaded file.
        assertEquals("/system/fonts/NotoSansCJK-Regular.ttc", text.getFontFile());

        TextRig.find(a.findViewById(R.id.rv_3), "文本").performClick();
        // In the fill tab, colour 2 is picked from rv_4, and the slider then sets opacity as
        // progress / 100, so 40 gives 0.4.
        TextRig.item(a.findViewById(R.id.rv_4), 2);
        TextRig.slide(a.findViewById(R.id.seekBar), 40);
        int fill = a.getResources().getColor(R.color.bg_color_2);
        // The saved fill is an RGB array of fractions, so each channel is the resource colour's
        // byte divided by 255. Red sits at index 0 and blue at index 2.
        JSONArray rgb = TextRig.json(a, text.getTrackId()).getJSONObject("x").getJSONObject("text").getJSONArray("fill");
        assertEquals(((fill >> 16) & 0xff) / 255.0, rgb.getDouble(0), 0.01);
        assertEquals((fill & 0xff) / 255.0, rgb.getDouble(2), 0.01);
        assertEquals(0.4f, text.getOpacity(), 1e-4);

        TextRig.find(a.findViewById(R.id.rv_3), "描边").performClick();
        TextRig.item(a.findViewById(R.id.rv_4), 3);
        TextRig.slide(a.findViewById(R.id.seekBar), 50);
        // At slider 50 the expected stroke width is a sixth of the font size (fontSize / 3 / 2);
        // for example, a font size of 60 gives 10.
        assertEquals(text.getFontSize() / 3f / 2f, text.getStrokeWidth(), 1e-3);
        int stroke = a.getResources().getColor(R.color.bg_color_3);
        rgb = TextRig.json(a, text.getTrackId()).getJSONObject("x").getJSONObject("text").getJSONArray("stroke");
        // The green byte, (stroke >> 8) & 0xff, is compared with index 1 of the saved stroke
        // array.
        assertEquals(((stroke >> 8) & 0xff) / 255.0, rgb.getDouble(1), 0.01);

        TextRig.find(a.findViewById(R.id.rv_3), "字间距").performClick();
        TextRig.slide((SeekBar) a.findViewById(R.id.seekBar_spacing), 30);
        // Spacing is stored unscaled: slider 30 gives tracking 30.
        assertEquals(30, text.getTracking());

        TextRig.find(a.findViewById(R.id.rv_3), "对齐").performClick();
        // In the alignment list, position 2 is horizontal right-aligned and position 4 is vertical
        // centred.
        TextRig.item(a.findViewById(R.id.list_text_alignment), 2);
        assertEquals(SXTextDirectionType.HORIZONTAL, text.getDirection());
        assertEquals(SXTextAlignmentType.RIGHT, text.getAlignment());
        TextRig.item(a.findViewById(R.id.list_text_alignment), 4);
        assertEquals(SXTextDirectionType.VERTICAL, text.getDirection());
        assertEquals(SXTextAlignmentType.CENTER, text.getAlignment());

        TextRig.item(a.findViewById(R.id.rv_2), 1);
        // Preset 1 sets the style path under Constants.resourcePath straight away. Its config.json
        // appears only later, hence the wait that follows.
        assertEquals(Constants.resourcePath + "/文字样式/ts1", text.getStyleResource().getResourcePath());
        TextRig.until(() -> new File(text.getStyleResource().getResourcePath(), "config.json").isFile());
        // Position 0 of the presets removes the style altogether.
        TextRig.item(a.findViewById(R.id.rv_2), 0);
        assertNull(text.getStyleResource());
    }

    @Test
    public void bubbleOneOfEighteenThenNone() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 6));
        SXTextTrack text = newText(a, "气泡");
        // The list holds 19 entries: position 0 for no bubble, then 18 bubbles, so position 18 is
        // the last one, qipao18.
        assertEquals(19, ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.rv_item)).getAdapter().getItemCount());
        TextRig.item(a.findViewById(R.id.rv_item), 18);
        assertEquals(Constants.resourcePath + "/文字气泡/qipao18", text.getBubbleResource().getResourcePath());
        // As with styles, the path is set before the bubble's files are in place, so the test
        // waits for config.json.
        TextRig.until(() -> new File(text.getBubbleResource().getResourcePath(), "config.json").isFile());
        TextRig.item(a.findViewById(R.id.rv_item), 0);
        assertNull(text.getBubbleResource());
    }
}
