/*
 * Turns a list of topic names into image rows, where each row's icon is the bitmap the app info
 * supplies for that topic.
 */
package com.syvevex.videoplayer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.MoonApp;

import java.util.List;

public class BBKTopicsArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> values;
    
    
	public BBKTopicsArrayAdapter(Context context, List<String> values) {
		super(context, R.layout.button_layout, values);
		this.context = context;
		this.values = values;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call rather than reusing convertView, and the context
		// given to the constructor is used for inflation.
		View rowView = inflater.inflate(R.layout.button_layout, parent, false);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		
		String s = values.get(position);
		AppInfoBase appInfo = MoonApp.getAppInfo();
		// The topic name and the "scroll" key together select the image, and the result is set on
		// the icon as returned.
		BitmapDrawable img = appInfo.getBitmapForTopic(s, "scroll");
		imageView.setImageDrawable(img);
		return rowView;
	}
}
