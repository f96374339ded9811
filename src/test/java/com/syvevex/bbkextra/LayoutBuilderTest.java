package com.syvevex.bbkextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.videoplayer.Host;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;

// BBKLayoutBuilder: the JSON layouts of res/raw/layouts, their placement and colour rules.
@RunWith(RobolectricTestRunner.class)
public class LayoutBuilderTest {
    @BeforeClass
    public static void server() {
        Host.backend();
    }

    @Test
    public void placementAndColours() throws Exception {
        assertEquals(904, BBKLayoutBuilder.placementPos(new JSONObject("{\"offset\":20,\"parent\":\"end\",\"target\":\"end\"}"), 100, 1024));
        assertEquals(334, BBKLayoutBuilder.placementPos(new JSONObject("{\"parent\":\"center\",\"target\":\"center\"}"), 101, 768));
        assertEquals(20, BBKLayoutBuilder.placementPos(new JSONObject("{\"offset\":20}"), 100, 1024));
        assertEquals(0, BBKLayoutBuilder.placementPos(null, 100, 1024));

        assertEquals(0xFFFF0000, BBKLayoutBuilder.colorWithHexString("#F00"));
        assertEquals(0xFF88AAFF, BBKLayoutBuilder.colorWithHexString("#8af"));
        assertEquals(0x88FF0000, BBKLayoutBuilder.colorWithHexString("#F008"));
        assertEquals(0xFF123456, BBKLayoutBuilder.colorWithHexString("#123456"));
        assertEquals(0x80123456, BBKLayoutBuilder.colorWithHexString("#80123456"));
        assertEquals(0, BBKLayoutBuilder.colorWithHexString("#12345"));
        assertEquals(0, BBKLayoutBuilder.colorWithHexString("#12"));
    }

    // the named layout comes from res/raw/layouts; an item of a layout becomes a placed view
    @Test
    public void layoutsAreReadAndItemsBecomePlacedViews() throws Exception {
        BBKLayoutBuilder builder = MoonApp.getBBKLayoutBuilder();
        assertNotNull(builder.getLayout("info_page"));
        assertNull(builder.getLayout("no_such_page"));

        BBKLayoutBuilder.LayoutBuilderDelegate controller = (BBKLayoutBuilder.LayoutBuilderDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BBKLayoutBuilder.LayoutBuilderDelegate.class},
                (proxy, method, args) -> method.getReturnType() == HashMap.class ? new HashMap<>() : null);
        ScalableLayout parent = new ScalableLayout(MoonApp.getAppContext(), 1024, 768);
        HashMap<String, String> values = new HashMap<>();
        values.put("name", "Sam");
        BBKLayoutBuilder.BBKLayoutItem item = new BBKLayoutBuilder.BBKLayoutItem(new JSONObject(
                "{\"type\":\"text\",\"label\":\"Hi <name>\",\"FontColor\":\"#F00\",\"width\":100,\"height\":40,"
                        + "\"horizontal\":{\"offset\":20,\"parent\":\"end\",\"target\":\"end\"},"
                        + "\"vertical\":{\"parent\":\"center\",\"target\":\"center\"}}"),
                values, new BBKLayoutBuilder.HomogeneousSize(), controller, null, -1, parent);
        TextView text = (TextView) item.getView();
        assertEquals("Hi Sam", text.getText().toString());
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        assertEquals(904, parent.getChildLayoutParams(text).getScale_Left(), 0);
        assertEquals(364 + 8, parent.getChildLayoutParams(text).getScale_Top(), 0);
    }
}
