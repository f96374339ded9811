/*
 * Builds Android views from a JSON array of named layout descriptions, read from a raw resource
 * when the builder is constructed. buildLayout looks up one layout by name and walks its "items"
 * entries. Each entry is either a single item, an item repeated once per delegate in a named
 * array, or a group that creates its own items, measures them in rows and columns and then moves
 * them into place. Each item fills its "<key>" text placeholders from the controller's string
 * values, picks a view type, looks up a listener by action name, sizes itself and places itself in
 * a 1024x768 design space. Items and groups register themselves with the controller as they are
 * created, so the controller must already supply its values, arrays and listeners before
 * buildLayout runs.
 */
package com.syvevex.bbkextra;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvevex.bbkextra.utils.MoonApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
  BBKLayoutBuilder
  builds a layout from a json based vector of drawing instructions
  - substitutes values from the controller or repeated item
  - set up a dictionary of handled events
  - makes all the rectangles based on placement relative to the parent
  - put them in scalable layouts
 */

public class BBKLayoutBuilder {

    private static final String LOG_TAG = "BBKLayoutBuilder";
    /**
     * Root array of layout objects parsed by the constructor; it stays null when the resource
     * could not be read, was malformed or its root was not an array, and getLayout then finds
     * nothing.
     */
    private JSONArray layouts;

    /**
     * Contract with the controller: it supplies template strings, arrays of per-row delegates
     * keyed by repeat name, and listeners keyed by action name, and it is told about each group
     * and item as they are built.
     */
    public interface LayoutBuilderDelegate {
        HashMap<String,String> getStringValues();
        HashMap<String,ArrayList<LayoutBuilderDelegate>> getArrayValues();
        HashMap<String,Object> getListeners();

        void addGroup(BBKLayoutGroup item);
        void addItem(BBKLayoutItem item);
        BBKLayoutItem itemFromView(View view);
        Object dataFromView(View view);
    }

    /**
     * Per-group size override: a set flag makes that dimension the same for every item in the
     * group, and the other dimension is then derived from the image's aspect ratio unless it is
     * given explicitly.
     */
    public static class HomogeneousSize {
        public boolean homogeneous_width = false;
        public boolean homogeneous_height = false;
        public int width = 0;
        public int height = 0;
    }

    // load the art from assets directory
    public static BitmapDrawable getBitmap(String name) {

        // Asset paths are relative to the app's assets directory; on an IOException the error is
        // logged and null is returned, which callers treat as a missing image.
        Context context = MoonApp.getAppContext();
        AssetManager assetManager = context.getAssets();

        BitmapDrawable bitmap = null;
        try (InputStream istr = assetManager.open(name)) {
            Bitmap bm = BitmapFactory.decodeStream(istr);
            bitmap = new BitmapDrawable( context.getResources(), bm);
        }
        catch (IOException e) {
            Log.e(LOG_TAG,String.format("unable to open image %s",name),e);
        }

        return bitmap;
    }

    // filling in templated fields once we know substitution dictionary
    public static String stringTemplate(String s,HashMap<String,String> replacements) {
        // Replaces every "<key>" in s with its value, so "icon_<n>.png" with n mapped to "3"
        // becomes "icon_3.png". Entries with null values are skipped and their placeholders stay
        // in the text. Because HashMap order is unspecified, a value that itself holds a
        // placeholder may or may not be expanded. With a null dictionary, s is returned unchanged.
        String out = s;
        if (replacements != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                if (entry == null)
                    Log.w(LOG_TAG,"stringTemplate entry is null");
                else if (entry.getValue() == null)
                    Log.w(LOG_TAG,"stringTemplate value is null for "+entry.getKey());
                else
                    out = out.replace("<" + entry.getKey() + ">", entry.getValue());
            }
            // Any '<' left over is reported, which also happens for a label that legitimately
            // contains '<'.
            if (out.contains("<"))
                Log.w(LOG_TAG,"stringTemplate not all values replaced "+out);
        }
        return out;
    }

    // returns the layout with the given name, null if there is none
    JSONObject getLayout(String name) {
        // Linear scan that returns the first layout whose "name" matches; array entries that are
        // not objects are skipped.
        if (layouts != null) {
            for (int i = 0; i < layouts.length(); ++i) {
                JSONObject layout = layouts.optJSONObject(i);
                if (layout != null) {
                    if (name.equals(layout.optString("name")))
                        return layout;
                }
            }
        }
        return null;
    }

    //
    // BBKLayoutItem
    //
    // - a displayable item
    public static class BBKLayoutItem {
        /**
         * Size in design units of the 1024x768 space, set while the item is built and read by the
         * group's row layout.
         */
        int width;
        int height;
        public View view;

        public JSONObject properties;
        public String name;
        /**
         * Either the repeat delegate passed in, or a string taken from the item's "data" property,
         * which replaces the delegate.
         */
        public Object data;  // binds to Object
        /**
         * Position within the repeat array, or -1 for an item that is not repeated.
         */
        public int data_index;
        String img; // string that needs substiution and image look up

        String labelText;  //  label to draw in center of image

        /**
         * Building happens inside the constructor, so creating an item adds its view to parentP
         * and registers it with the controller.
         */
        public BBKLayoutItem(JSONObject propertiesP,
                             HashMap<String,String> replacements,
                             HomogeneousSize homogeneous,
                             LayoutBuilderDelegate controller,
                             Object dataP,
                             int indexP,
                             ViewGroup parentP) {

            properties = propertiesP;
            name = properties.optString("name",null);
            data = dataP;
            data_index = indexP;

            img = properties.optString("img",null);
            // A "data" property turns data into a String, so an action paired with a data class
            // must then expect String.
            if (properties.has("data"))
                data = properties.optString("data",null);
            labelText = properties.optString("label",null);

            buildItem(replacements, homogeneous, controller,parentP);
        }

        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }
        public View getView() {
            return view;}

        // assumes an item template with the image filled out, some of the label
        public void buildItem(HashMap<String,String> replacements,
                              HomogeneousSize homogeneous,
                              LayoutBuilderDelegate controller,
                              ViewGroup parentP)
        {
            // Steps run in this order: resolve the listener, create the view by "type", load the
            // image, settle the size, compute the position, attach to the parent, then register
            // with the controller.
            String action = properties.optString("action",null);
            String viewType = properties.optString("type",null);

            Object listener = null;
            Rect textSize = new Rect();

            Context context = parentP.getContext();

            // A listener entry is either a ready listener object or a Pair of listener class and
            // data class. In the Pair case, a new listener is built for this item by calling the
            // constructor that takes the item's data. An action that is not found leaves the view
            // without a handler.
            if (action != null) {
                HashMap<String,Object> listeners = controller.getListeners();
                listener = listeners.get(action);
                if (listener == null)
                    Log.e(LOG_TAG,"Listener not found for action "+action);

                if (listener instanceof Pair<?,?>) {
                    Class<?> cls = ((Pair<Class<?>, Class<?>>) listener).first;
                    Class<?> dataCls = ((Pair<Class<?>, Class<?>>) listener).second;

                    // check data matches
                    if (data != null && data.getClass() == dataCls) {
                        try {
                            listener = cls.getDeclaredConstructor(dataCls).newInstance(data);
                        } catch (ReflectiveOperationException e) {
                            Log.e(LOG_TAG,"could not create listener "+cls,e);
                        }
                    }
                    else {
                        Log.e(LOG_TAG,String.format("data type for %s does not match expected %s %s",
                                                    name,dataCls.toString(),
                                                    data != null ? data.getClass().toString() : "null"));
                    }
                }
            }

            // A missing type, or any type other than text, slider or progress, is built as an
            // image or image button.
            boolean maybeImage = false;
            if (viewType == null)
                maybeImage = true;
            else if (viewType.equals("text")) {
                // The text starts as the item name and is replaced by the substituted label when
                // one is given; FontName is read but never applied.
                TextView label = new TextView(context);
                label.setText(name);
                if (properties.has("FontColor"))
                    label.setTextColor(colorWithHexString(properties.optString("FontColor")));
                else
                    label.setTextColor(Color.BLACK);
                if (properties.has("FontName"))  {
                    // font name is not applied
                }
                // do template substitution
                if (labelText!=null)
                    label.setText(stringTemplate(labelText,replacements));
                label.setPadding(0,0,0,0);
                label.setGravity(Gravity.CENTER);

                // measure the label at the font size it is shown with
                Paint paint = new Paint(label.getPaint());
                // Measuring at FontSize (default 32) makes width and height the tight text bounds
                // at the size the label is drawn, before any explicit or homogeneous size
                // overrides them.
                paint.setTextSize((float) properties.optDouble("FontSize",32));
                paint.getTextBounds(label.getText().toString(),0,label.getText().length(),textSize);
                width = textSize.width();
                height = textSize.height();

                if (listener != null) {
                    if (listener instanceof View.OnClickListener)
                        label.setOnClickListener((View.OnClickListener) listener);
                    else
                        Log.w(LOG_TAG, "unknown listener type for TextView "+listener.getClass().getCanonicalName());
                }
                view = label;
            }

            else if (viewType.equals("slider")) {
                // Sliders and progress bars get no intrinsic size, so width and height stay 0
                // unless set by properties or the group's homogeneous size.
                SeekBar slider = new SeekBar(context);

                if (listener != null) {
                    if (listener instanceof SeekBar.OnSeekBarChangeListener)
                        slider.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)listener);
                    else
                        Log.w(LOG_TAG, "unknown listener type for SeekBar "+listener.getClass().getCanonicalName());
                }
                view = slider;
            }

            else if (viewType.equals("progress")) {
                ProgressBar progress = new ProgressBar(context);
                view = progress;
            }

            else {
                maybeImage = true;
            }

            // Image names are templated before loading; a failed load falls back to a 50x50 size.
            // Without "img", the size is left to the properties.
            BitmapDrawable image = null;
            if (maybeImage) {
                if (img != null) {
                    image = BBKLayoutBuilder.getBitmap(stringTemplate(img, replacements));
                    if (image != null) {
                        width = image.getIntrinsicWidth();
                        height = image.getIntrinsicHeight();
                    } else {
                        width = 50;
                        height = 50;
                    }
                }

                // Only an item with a resolved listener becomes a clickable ImageButton with a
                // transparent background; otherwise it is a plain ImageView.
                if (listener != null) {
                    // use an ImageButton
                    ImageButton button = new ImageButton(context);

                    button.setBackgroundColor(Color.TRANSPARENT);
                    if (image != null) {
                        button.setImageDrawable(image);
                        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        button.setAdjustViewBounds(true);
                        button.setPadding(0, 0, 0, 0);
                        Log.d(LOG_TAG, "found image " + img);
                    } else if (img != null) {
                        // A named image that could not be loaded shows a placeholder drawable so
                        // the gap is visible.
                        button.setImageResource(R.drawable.missingimage_rect);
                        Log.e(LOG_TAG, "could not find image " + img);
                    }
                    if (listener instanceof View.OnClickListener)
                        button.setOnClickListener((View.OnClickListener) listener);
                    else
                        Log.w(LOG_TAG, "unknown listener type for Button "+listener.getClass().getCanonicalName());

                    view = button;
                }

                // just an image
                else {
                    ImageView imgView = new ImageView(context);
                    if (image != null) {
                        imgView.setImageDrawable(image);
                        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgView.setAdjustViewBounds(true);
                        imgView.setPadding(0,0,0,0);
                        Log.d(LOG_TAG,"found image "+img);
                    }
                    else if (img!=null) {
                        imgView.setImageResource(R.drawable.missingimage_rect);
                        Log.e(LOG_TAG,"could not open image "+img);
                    }
                    view = imgView;
                }
            }
            // else it is a type of view with a custom size
            // explicit sizes to get
            if (homogeneous.homogeneous_width && homogeneous.homogeneous_height) {
                width = homogeneous.width;
                height = homogeneous.height;
            }
            else if (homogeneous.homogeneous_width) {
                width = homogeneous.width;

                if (image != null)
                    height = width * image.getIntrinsicHeight() / image.getIntrinsicWidth();

                if (properties.has("height")) {
                    height = properties.optInt("height", 10);
                }
            }
            else if (homogeneous.homogeneous_height) {
                height = homogeneous.height;
                if (image != null)
                    width = height * image.getIntrinsicWidth() / image.getIntrinsicHeight();

                if (properties.has("width")) {
                    width = properties.optInt("width", 10);
                }
            }
            else if (image == null || (properties.has("width") && properties.has("height"))) {
                if (properties.has("width")) {
                    width = properties.optInt("width", 10);
                }
                if (properties.has("height")) {
                    height = properties.optInt("height", 10);
                }
            }
            else {
                // One explicit dimension keeps the image's aspect ratio: a width of 300 on a
                // 150x100 image gives a height of 300*100/150 = 200. With neither given, the
                // intrinsic size stays.
                if (properties.has("width")) {
                    width = properties.optInt("width", 10);
                    height = width * image.getIntrinsicHeight() / image.getIntrinsicWidth();

                }
                if (properties.has("height")) {
                    height = properties.optInt("height", 10);
                    width = height * image.getIntrinsicWidth() / image.getIntrinsicHeight();
                }
            }
            // Positions are computed against the fixed 1024x768 design space, whatever the
            // parent's real size.
            int x = placementPos(properties.optJSONObject("horizontal"),width,1024);
            int y = placementPos(properties.optJSONObject("vertical"),height,768);

            // set the rect
            if (parentP instanceof ScalableLayout) {
                if (view instanceof TextView) {
                    double fontSize = properties.optDouble("FontSize",32);
                    ((ScalableLayout)parentP).addView(view,x,y+8,width,height);
                    ((ScalableLayout)parentP).setScale_TextSize((TextView) view,(float)fontSize);
                }
                else
                    ((ScalableLayout)parentP).addView(view,x,y,width,height);
            }
            else if (parentP instanceof LinearLayout)
                ((LinearLayout)parentP).addView(view);
            else
                parentP.addView(view);

            // add background color
            if (properties.has("background"))
                view.setBackgroundColor(colorWithHexString(properties.optString("background")));
            
            // add shadow
            if (properties.optBoolean("shadow",false)) {
                // TODO shadows
            }

            // add corner_radius
            if (properties.optInt("corner_radius")>0) {
                // TODO corner radius - GradientDrawable
            }

            // Registration happens after the view is attached, so the controller sees an item
            // whose view already has a parent.
            controller.addItem(this);

            if (view.getParent()==null)
                Log.e(LOG_TAG, "buildItem parent is null for item" + (name!=null ? name : action));
        }

        /**
         * Re-applies templates with new values to an existing item without rebuilding it; size and
         * position are not recalculated.
         */
        public void rebind(HashMap<String,String> replacements)
        {
            BitmapDrawable image = null;
            if (img != null)
                image = BBKLayoutBuilder.getBitmap(stringTemplate(img, replacements));

            // ImageButton is an ImageView, so both branches set the drawable the same way.
            if (image != null) {
                if (view instanceof ImageButton)
                    ((ImageButton) view).setImageDrawable(image);
                else if (view instanceof ImageView)
                    ((ImageView) view).setImageDrawable(image);
            }
            else if (img != null) {
                // A named image that fails to load on rebind is marked with a red background
                // instead of a placeholder.
                view.setBackgroundColor(Color.RED);
            }

            if (view instanceof TextView) {
                if (labelText != null)
                    ((TextView) view).setText(stringTemplate(labelText, replacements));
            }
        }

        // reposition the layout parameters of the item without changing size
        public void reposition(float x, float y)
        {
            // Only ScalableLayout and RelativeLayout parents are moved; items inside another
            // parent, such as the LinearLayout of a scrolling group, keep their flow position. The
            // RelativeLayout branch requires the view to carry RelativeLayout.LayoutParams.
            ViewParent parent = view.getParent();

            if (parent instanceof ScalableLayout)
                ((ScalableLayout)parent).moveChildView(view,x,y);
            else if (parent instanceof RelativeLayout) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(view.getLayoutParams());
                params.leftMargin = (int)x;
                params.topMargin = (int)y;
                view.setLayoutParams(params);
            }

        }

    }

    //
    // BBKLayoutGroup
    //

    public static class BBKLayoutGroup {
        // positions are relative to current group

        public String name;

        /**
         * Group description holding items, spacing, num_columns, placement and optional
         * max_width/max_height or "method".
         */
        JSONObject properties;

        // container
        View view;

        /**
         * Created on the first build, so build must run before getSubItems, hideAll or showAll are
         * used.
         */
        ArrayList<BBKLayoutItem> subitems;

        LayoutBuilderDelegate controller;

        /**
         * The parent the group was created with; build swaps in its own container only in a local
         * variable, so a rebuild starts from this parent again.
         */
        ViewGroup parent;

        /**
         * The group registers with the controller here, before build creates any items.
         */
        public BBKLayoutGroup(JSONObject propertiesP,
                              ViewGroup parentP,
                              LayoutBuilderDelegate controllerP) {
            properties = propertiesP;
            controller = controllerP;
            parent = parentP;
            name = properties.optString("name");

            controller.addGroup(this);

        }
        public ArrayList<BBKLayoutItem> getSubItems() { return subitems; }

        public View getView() {
            return view;
        }

        /**
         * Uses INVISIBLE, so hidden items keep their space in the layout.
         */
        public void hideAll() {
            for (BBKLayoutItem item : subitems) {
                item.view.setVisibility(View.INVISIBLE);
            }
        }

        public void showAll() {
            for (BBKLayoutItem item : subitems) {
                item.view.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Works in two passes: the first creates the items and measures the grid extent, and the
         * second places the group and moves each item to its final spot. Calling it again first
         * detaches the previous items and container.
         */
        public void build(HashMap<String,String> replacements,
                          HashMap <String,ArrayList<LayoutBuilderDelegate>> arrays) {

            // groups have their own size relative to their parent
            JSONObject properties = this.properties;
            ViewGroup parent = this.parent;

            Context context = parent.getContext();

            // With num_columns 0 all items stay in one row; otherwise a row wraps after that many
            // items.
            int hspacing = properties.optInt("horizontal_spacing",0);
            int vspacing = properties.optInt("vertical_spacing",0);
            int num_columns = properties.optInt("num_columns",0);

            if (subitems != null) {
                for (BBKLayoutItem item : subitems) {
                    ((ViewManager)item.view.getParent()).removeView(item.view);
                }
                subitems.clear();
                if (view != null)
                    parent.removeView(view);
            }
            else
                subitems = new ArrayList<>();

            // width of the whole group and height of the current row
            int width = 0;
            int height = 0;

            int x = 0;
            int y = 0;
            int itemIndex = 0;

            HorizontalScrollView scrollView = null;

            HomogeneousSize hs = new HomogeneousSize();

            // The key is spelled "homogenous_size" and needs at least two entries, [width,
            // height]. A value of 0 or less leaves that dimension free.
            JSONArray arraySizeForItem = properties.optJSONArray("homogenous_size");
            if (arraySizeForItem != null && arraySizeForItem.length() > 1) {
                int w = arraySizeForItem.optInt(0,-1);
                if (w > 0) {
                    hs.homogeneous_width = true;
                    hs.width = w;
                }
                int h = arraySizeForItem.optInt(1,-1);
                if (h > 0) {
                    hs.homogeneous_height = true;
                    hs.height = h;
                }
            }

            // A maximum size puts the items into a LinearLayout inside a HorizontalScrollView.
            // "ownView" gives the group its own 1024x768 ScalableLayout. In every other case the
            // items go straight into the parent.
            if (properties.has("max_width") || properties.has("max_height")) {
                scrollView = new HorizontalScrollView(context);
                LinearLayout lin = new LinearLayout(context);
                scrollView.addView(lin);
                parent.addView(scrollView);
                view = scrollView;
                parent = lin;
            }
            else if (properties.optString("method").equals("ownView")) {
                ScalableLayout parentView = new ScalableLayout(context,1024,768);
                view = parentView;
                parent.addView(view);
                parent = parentView;
            }

            // The group must have an "items" array; a missing one leaves items null.
            JSONArray items = properties.optJSONArray("items");
            for (int idx=0; idx<items.length(); ++idx) {
                JSONObject item = items.optJSONObject(idx);

                if (item != null) {

                    int dataIndex = 0;
                    // "repeat" is [array name, prefix], and an item is built once per delegate in
                    // that array; a missing array is logged and the item skipped.
                    JSONArray repeated = item.optJSONArray("repeat");
                    if (repeated != null && repeated.length()>=2) {

                        ArrayList<LayoutBuilderDelegate> repeat_items = arrays.get(repeated.optString(0));
                        if (repeat_items == null) {
                            Log.e(LOG_TAG,String.format("missing repeat items for %s",repeated.optString(0)));
                            continue;
                        }
                        for (LayoutBuilderDelegate repeatval : repeat_items) {
                            // uses shared dictionary so that the same item can substitute global values
                            HashMap<String,String> replacementsM = new HashMap<>(replacements);

                            HashMap<String,String> repeatdict = repeatval.getStringValues();
                            for (String key : repeatdict.keySet()) {
                                String keyFull = String.format("%s.%s",
                                                                repeated.optString(1),
                                                                key);
                                replacementsM.put(keyFull,repeatdict.get(key));
                            }
                            replacementsM.putAll(repeatdict);

                            BBKLayoutItem layoutitem = new BBKLayoutItem(item,
                                                                         replacementsM,
                                                                         hs,
                                                                         controller,
                                                                         repeatval,
                                                                         dataIndex,
                                                                         parent);
                            // itemIndex counts within the current row; when it wraps to 0, the row
                            // is finished. Then y advances by the row's tallest height plus
                            // vspacing, the group width grows to the row's right edge, and x
                            // returns to 0. With two columns of 100-wide items and hspacing 10,
                            // the first item moves x to 110, and the second ends the row at width
                            // 210.
                            itemIndex++;
                            if (num_columns > 0)
                                itemIndex %= num_columns;

                            height = Math.max(height,layoutitem.height);
                            if (num_columns > 0 && (itemIndex%num_columns) == 0) {
                                y += height + vspacing;
                                height = 0;
                                width = Math.max(width,x+layoutitem.width);
                                x = 0;
                            } else {
                                x += layoutitem.width + hspacing;
                            }
                            subitems.add(layoutitem);
                            // Counts per repeated entry, so each repeat block numbers its items
                            // from 0.
                            dataIndex++;
                        }
                    }
                    else {
                        // item not in a repeated structure
                        BBKLayoutItem layoutitem = new BBKLayoutItem(item,
                                                                     replacements,
                                                                     hs,
                                                                     controller,
                                                                     null,
                                                                     -1,
                                                                     parent);
                        // A non-repeated item follows the same row stepping as a repeated one.
                        itemIndex++;
                        if (num_columns > 0)
                            itemIndex %= num_columns;

                        height = Math.max(height,layoutitem.height);
                        if (num_columns > 0 && (itemIndex%num_columns) == 0) {
                            y += height + vspacing;
                            height = 0;
                            width = Math.max(width,x+layoutitem.width);
                            x = 0;
                        } else {
                            x += layoutitem.width + hspacing;
                        }
                        subitems.add(layoutitem);
                    }
                }
            }

            // The unfinished row's height is added to the rows already passed. When the last row
            // ended exactly on a column boundary, y already includes one trailing vspacing.
            int groupHeight = height + y;
            if (num_columns <= 0 || (itemIndex%num_columns) != 0) {
                // An unfinished row ends with one extra hspacing, which is subtracted: three
                // 100-wide items with hspacing 10 leave x at 330 and a width of 320.
                width = Math.max(width, x - hspacing);
            }

            // figure out position of area
            int x0 = placementPos(properties.optJSONObject("horizontal"), width, 1024);
            int y0 = placementPos(properties.optJSONObject("vertical"), groupHeight, 768);

            // The scroll view takes the group's rectangle, with max_width/max_height replacing the
            // measured size. The items then start at 0,0 inside the scroll content.
            if (scrollView != null) {
                if (properties.has("max_width"))
                    width = properties.optInt("max_width", 0);
                if (properties.has("max_height"))
                    groupHeight = properties.optInt("max_height", 0);

                setRect(scrollView, x0,y0,width,groupHeight);

                x0 = 0;
                y0 = 0;
            }

            // reset x and y with final positions and relayout
            x = x0;
            y = y0;
            itemIndex = 0;
            height = 0;
            for (BBKLayoutItem subitem : subitems) {
                // force positions
                subitem.reposition(x,y);

                itemIndex++;
                if (num_columns > 0)
                    itemIndex %= num_columns;

                height = Math.max(height,subitem.height);
                if (num_columns > 0 && (itemIndex%num_columns) == 0) {
                    y += height + vspacing;
                    height = 0;
                    width = Math.max(width,x+subitem.width);
                    x = x0;
                } else {
                    x += subitem.width + hspacing;
                }
            }

        }
    }

    //
    // BBKLayoutBuilder methods

    public JSONArray parseJson(InputStream is) {
        // Reads the whole stream as UTF-8 into memory and closes it in every case, ignoring close
        // errors. Only an array root is returned; an object root just logs its keys and yields
        // null, as do read errors and malformed JSON.
        final int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringWriter writer = new StringWriter();

        try {
            Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer,0,n);
            }
        }
        catch (IOException e) {
            Log.e(LOG_TAG,"could not read layouts",e);
            return null;
        }
        finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        String jsonString = writer.toString();
        JSONArray root;

        try {
            Object value = new JSONTokener(jsonString).nextValue();

            if (value instanceof JSONArray) {
                root = (JSONArray) value;
                Log.d(LOG_TAG,String.format("value is JSONArray %d",root.length()));
            }
            else if (value instanceof JSONObject) {
                JSONObject dict = (JSONObject) value;
                Log.d(LOG_TAG,"value is JSONObject");
                for (Iterator<String> it = dict.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Log.d(LOG_TAG,String.format("key is %s",key));
                }
                root = null;
            }
            else {
                Log.d(LOG_TAG,"value is unknown ");
                root = null;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            root = null;
        }
        return root;
    }
    
    /**
     * The raw resource is parsed immediately; if parsing fails, every later buildLayout call finds
     * no layout and builds nothing.
     */
    public BBKLayoutBuilder(int layoutResId) {
        Context context = MoonApp.getAppContext();

        InputStream inputStream = context.getResources().openRawResource(layoutResId);
        
        layouts = parseJson(inputStream);
    }

    /**
     * An unknown name builds nothing. Each entry in "items" holds either an "item" or a "group"
     * object; entries with neither are ignored.
     */
    public void buildLayout(String name,
                            ViewGroup parent,
                            LayoutBuilderDelegate controller)
    {
        JSONObject layout = getLayout(name);
        if (layout != null) {
            HashMap<String, String> replacements = controller.getStringValues();

            HashMap<String, ArrayList<LayoutBuilderDelegate>> arrays = controller.getArrayValues();

            JSONArray items = layout.optJSONArray("items");

            for (int idx = 0; idx < items.length(); ++idx) {
                JSONObject itemtype = items.optJSONObject(idx);
                if (itemtype != null) {

                    JSONObject item = itemtype.optJSONObject("item");
                    if (item != null) {

                        // At this level only the array name in "repeat" is used, and the
                        // delegate's values are merged without a prefix. The named array must
                        // exist in the controller's arrays.
                        JSONArray repeated = item.optJSONArray("repeat");
                        // Top-level items get an empty HomogeneousSize, so each keeps its own size
                        // and is placed only by its own placement, with no grid.
                        HomogeneousSize hs = new HomogeneousSize();

                        if (repeated != null) {

                            ArrayList<LayoutBuilderDelegate> repeat_items = arrays.get(repeated.optString(0));
                            int data_index = 0;
                            for (LayoutBuilderDelegate repeatval : repeat_items) {

                                HashMap<String, String> replacementsM = new HashMap<>(replacements);
                                replacementsM.putAll(repeatval.getStringValues());

                                BBKLayoutItem layoutItem = new BBKLayoutItem(item,
                                                                             replacementsM,
                                                                             hs,
                                                                             controller,
                                                                             repeatval,
                                                                             data_index,
                                                                             parent);

                                data_index++;
                            }
                        } else {
                            // single item

                            BBKLayoutItem layoutItem = new BBKLayoutItem(item,
                                                                                 replacements,
                                                                                 hs,
                                                                                 controller,
                                                                                 null,
                                                                                 -1,
                                                                                 parent);
                        }
                    } else {
                        JSONObject groupProperties = itemtype.optJSONObject("group");
                        if (groupProperties != null) {
                            // Registration with the controller happens in the constructor, before
                            // the group builds its items.
                            BBKLayoutGroup groupItem = new BBKLayoutGroup(groupProperties,parent,controller);
                            groupItem.build(replacements,arrays);
                        }
                    }
                }
            }
        }
    }

    // helpers

    public static int placementPos(JSONObject itemPlacement,
                                   int itemSize,
                                   int parentSize)
    {
        int pos = 0;

        if (itemPlacement == null)
            Log.i(LOG_TAG,"placementPos no placement object");
        else {
            int offset = itemPlacement.optInt("offset");
            String parentSide = itemPlacement.optString("parent");
            String targetSide = itemPlacement.optString("target");

            pos = offset;
            if (parentSide.equals("end"))
                pos = parentSize - pos;
                else if (parentSide.equals("center"))
                    pos += parentSize / 2;
            if (targetSide.equals("end"))
                pos -= itemSize;
            else if (targetSide.equals("center"))
                pos -= itemSize/2;
        }

        return pos;
    }

    // standard #RRGGBB / #AARRGGBB, otherwise any number of hex digits per channel
    public static int colorWithHexString(String str) {
        int color = 0;

        if (str == null) {
            Log.e(LOG_TAG,"colorWithHexString string is null");
        }
        else if (str.length() < 4) {
            Log.e(LOG_TAG,"colorWithHexString string has too few characters "+str);
        }
        else {
            int slen = str.length();
            boolean helper = false;
            int nchars = 0;
            boolean withAlpha = false;

            if (slen == 7 || slen == 9) {
                // hex standard
                color = Color.parseColor(str);
            }
            else if (slen % 3 == 1) {
                nchars = (slen - 1) / 3;
                withAlpha = false;
                helper = true;
            }
            else if (slen % 4 == 1) {
                nchars = (slen - 1) / 4;
                withAlpha = true;
                helper = true;
            }
            if (helper) {
                // The divider is the largest value that nchars hex digits can hold, 16^nchars - 1.
                // For "#F80", nchars is 1, the divider is 15, and the channels come out as 255,
                // 136 and 0.
                int divider = (2 << (nchars*4-1)) - 1;
                int red   = Integer.parseInt(str.substring(1, (nchars + 1)),16)*255/divider;
                int green = Integer.parseInt(str.substring((nchars + 1),(nchars * 2 + 1)),16)*255/divider;
                int blue  = Integer.parseInt(str.substring((nchars * 2 + 1),(nchars * 3 + 1)),16)*255/divider;
                int alpha = 255;
                if (withAlpha)
                    alpha = Integer.parseInt(str.substring((nchars * 3 + 1),(nchars * 4 + 1)),16)*255/divider;
                color = Color.argb(alpha,red,green,blue);
            }
        }

        return color;
    }

    /**
     * Sets both position and size. A ScalableLayout receives them through moveChildView, and a
     * RelativeLayout parent has them written into its layout params; any other parent is only
     * logged.
     */
    public static void setRect(View view,
                               float x,
                               float y,
                               float width,
                               float height) {

        ViewParent parent = view.getParent();

        // Java assertions are off unless enabled, so a null parent normally falls through to the
        // logged branch below.
        assert (parent != null);

        if (parent instanceof ScalableLayout) {
            ScalableLayout scalableParent = (ScalableLayout) view.getParent();
            scalableParent.moveChildView(view, x, y, width, height);
        }
        else if (parent instanceof RelativeLayout) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(view.getLayoutParams());
            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            params.width = (int)width;
            params.height = (int)height;
        }
        else if (parent == null)
            Log.e(LOG_TAG,"setRect parent is null");
        else
            Log.e(LOG_TAG,"setRect unknown parent type " + parent.getClass().toString());
    }

    /**
     * Like setRect but changes only the position, leaving the current size alone.
     */
    public static void move(View view,
                               float x,
                               float y)
    {
        ViewParent parent = view.getParent();

        assert (parent != null);

        if (parent instanceof ScalableLayout) {
            ScalableLayout scalableParent = (ScalableLayout) view.getParent();
            scalableParent.moveChildView(view, x, y);
        }
        else if (parent instanceof RelativeLayout) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(view.getLayoutParams());
            params.leftMargin =  (int)x;
            params.topMargin = (int)y;
        }
        else if (parent == null)
            Log.e(LOG_TAG,"move parent is null");
        else
            Log.e(LOG_TAG,"move unknown parent type " + parent.getClass().toString());
    }
}
