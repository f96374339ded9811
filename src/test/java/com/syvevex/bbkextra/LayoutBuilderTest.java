/*
 * Robolectric tests of BBKLayoutBuilder. placementPos and colorWithHexString are checked with
 * fixed numbers. Single items and a group are then built from inline JSON into a 1024x768
 * ScalableLayout or a RelativeLayout, and their positions are read back. Controllers are dynamic
 * proxies that answer empty maps or null, so only the builder's own rules are exercised.
 */
package com.syvevex.bbkextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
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
        // Parent end and target end give 1024 - 100 - 20 = 904. Centred gives (768 - 101) / 2 =
        // 333.5, expected as 334, so the half is rounded up rather than dropped. With only an
        // offset the item starts at that offset, and a null spec gives 0.
        assertEquals(904, BBKLayoutBuilder.placementPos(new JSONObject("{\"offset\":20,\"parent\":\"end\",\"target\":\"end\"}"), 100, 1024));
        assertEquals(334, BBKLayoutBuilder.placementPos(new JSONObject("{\"parent\":\"center\",\"target\":\"center\"}"), 101, 768));
        assertEquals(20, BBKLayoutBuilder.placementPos(new JSONObject("{\"offset\":20}"), 100, 1024));
        assertEquals(0, BBKLayoutBuilder.placementPos(null, 100, 1024));

        // Three- and four-digit forms double each digit, with the fourth digit as alpha (#F008
        // gives 0x88FF0000). Six digits get alpha FF, and eight digits put alpha first. Any other
        // length gives 0.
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

        // Every delegate method returning HashMap answers an empty one and every other method
        // answers null, so no values or listeners come from the controller.
        BBKLayoutBuilder.LayoutBuilderDelegate controller = (BBKLayoutBuilder.LayoutBuilderDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BBKLayoutBuilder.LayoutBuilderDelegate.class},
                (proxy, method, args) -> method.getReturnType() == HashMap.class ? new HashMap<>() : null);
        ScalableLayout parent = new ScalableLayout(MoonApp.getAppContext(), 1024, 768);
        HashMap<String, String> values = new HashMap<>();
        values.put("name", "Sam");
        // The <name> in the label is filled from values. The item is 100x40, placed horizontally
        // as in the first placement check and centred vertically.
        BBKLayoutBuilder.BBKLayoutItem item = new BBKLayoutBuilder.BBKLayoutItem(new JSONObject(
                "{\"type\":\"text\",\"label\":\"Hi <name>\",\"FontColor\":\"#F00\",\"width\":100,\"height\":40,"
                        + "\"horizontal\":{\"offset\":20,\"parent\":\"end\",\"target\":\"end\"},"
                        + "\"vertical\":{\"parent\":\"center\",\"target\":\"center\"}}"),
                values, new BBKLayoutBuilder.HomogeneousSize(), controller, null, -1, parent);
        TextView text = (TextView) item.getView();
        assertEquals("Hi Sam", text.getText().toString());
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        assertEquals(904, parent.getChildLayoutParams(text).getScale_Left(), 0);
        // The centred top is (768 - 40) / 2 = 364, and the expected value is 8 more than that for
        // this text item.
        assertEquals(364 + 8, parent.getChildLayoutParams(text).getScale_Top(), 0);
    }

    /**
     * Public, with a String constructor matching the String data type registered for it in the
     * listener test.
     */
    public static class Tap implements View.OnClickListener {
        public Tap(String data) {}
        public void onClick(View v) {}
    }

    // a controller whose listeners are these, with no values
    static BBKLayoutBuilder.LayoutBuilderDelegate controller(HashMap<String, Object> listeners) {
        // getListeners gives the map passed in, null included; other HashMap methods give empty
        // maps.
        return (BBKLayoutBuilder.LayoutBuilderDelegate) Proxy.newProxyInstance(
                LayoutBuilderTest.class.getClassLoader(), new Class<?>[] {BBKLayoutBuilder.LayoutBuilderDelegate.class},
                (proxy, method, args) -> method.getName().equals("getListeners") ? listeners
                        : method.getReturnType() == HashMap.class ? new HashMap<>() : null);
    }

    // an action registered as a listener class for the item's data type gets a listener of that class, made with the data
    @Test
    public void actionWithListenerClassAndDataType() throws Exception {
        HashMap<String, Object> listeners = new HashMap<>();
        listeners.put("tap", new Pair<>(Tap.class, String.class));
        // The item's action "tap" is looked up in the listeners, and the view must end up with a
        // click listener attached.
        BBKLayoutBuilder.BBKLayoutItem item = new BBKLayoutBuilder.BBKLayoutItem(
                new JSONObject("{\"action\":\"tap\",\"data\":\"red\",\"width\":50,\"height\":50}"),
                new HashMap<>(), new BBKLayoutBuilder.HomogeneousSize(), controller(listeners), null, -1,
                new ScalableLayout(MoonApp.getAppContext(), 1024, 768));
        assertTrue(item.getView().hasOnClickListeners());
    }

    // a group's items are placed in a row as a whole, in a ScalableLayout or a RelativeLayout, and built
    // again in the same place
    @Test
    public void groupPlacesItsRowAndRebuildsInPlace() throws Exception {
        // Two 100-wide items with 10 between them make a 210-wide row. Aligned to the end of 1024,
        // the row starts at 814, and the second item starts at 814 + 100 + 10 = 924.
        JSONObject row = new JSONObject("{\"horizontal\":{\"parent\":\"end\",\"target\":\"end\"},\"horizontal_spacing\":10,"
                + "\"items\":[{\"width\":100,\"height\":50},{\"width\":100,\"height\":50}]}");
        ScalableLayout parent = new ScalableLayout(MoonApp.getAppContext(), 1024, 768);
        // With method ownView the group builds its own ScalableLayout inside the parent. Building
        // twice must still leave one child, so a rebuild replaces the old view in place.
        BBKLayoutBuilder.BBKLayoutGroup group = new BBKLayoutBuilder.BBKLayoutGroup(row.put("method", "ownView"), parent, controller(null));
        for (int i = 0; i < 2; i++) {
            group.build(new HashMap<>(), new HashMap<>());
            assertEquals(1, parent.getChildCount());
            assertSame(parent, group.getView().getParent());
            ScalableLayout own = (ScalableLayout) group.getView();
            assertEquals(814, own.getChildLayoutParams(group.getSubItems().get(0).getView()).getScale_Left(), 0);
            assertEquals(924, own.getChildLayoutParams(group.getSubItems().get(1).getView()).getScale_Left(), 0);
        }

        RelativeLayout relative = new RelativeLayout(MoonApp.getAppContext());
        // put changes the same JSONObject and returns it. With an empty method and a
        // RelativeLayout parent, the position shows up as the second item's left margin, the same
        // 924.
        group = new BBKLayoutBuilder.BBKLayoutGroup(row.put("method", ""), relative, controller(null));
        group.build(new HashMap<>(), new HashMap<>());
        View second = group.getSubItems().get(1).getView();
        assertEquals(924, ((RelativeLayout.LayoutParams) second.getLayoutParams()).leftMargin);
    }
}
