/*
 * Lists the store's products as rows, each with a title, price and description plus either a buy
 * button or a purchased check mark. The constructor subscribes the adapter to the billing helper.
 * Product changes rebuild the whole list from the shared Inventory, while inventory changes only
 * refresh each item's purchased flag. removeListeners must be called when the owning screen goes
 * away so the helper stops calling into the adapter.
 */
package com.syvevex.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.purchasing.BBKProductBase;
import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.purchasing.BBKStoreItem;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;
import com.syvevex.bbkextra.purchasing.Inventory;
import com.syvevex.bbkextra.purchasing.OnInventoryListener;
import com.syvevex.bbkextra.purchasing.OnProductsListener;
import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.bbkextra.utils.SKU;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BBKStoreItemArrayAdapter extends ArrayAdapter<BBKStoreItem> {
	private static final String LOG_TAG = "BBKStoreItemArrayAdapter";
	/**
	 * Held weakly so the adapter does not keep the activity alive; the base adapter gets the
	 * application context instead.
	 */
	private final WeakReference<Activity> refActivity;
	/**
	 * This is the same list handed to ArrayAdapter, so clear() and add() in updateProducts change
	 * it, and updatePurchases sees those items.
	 */
	private ArrayList<BBKStoreItem> values;


	public BBKStoreItemArrayAdapter(Activity _activity, ArrayList<BBKStoreItem> init_values) {
		super(_activity.getApplicationContext(), R.layout.video_list_layout, init_values);
		this.refActivity = new WeakReference<Activity>(_activity);
		this.values = init_values;
		
		BillingServiceHelper helper = MoonApp.getBillingServiceHelper();
		// The listener fields are already set at this point, because instance field initializers
		// run before the constructor body.
		helper.addOnInventoryListener(onInventoryChanged);
		helper.addOnProductsListener(onProductsListener);
		updateProducts();
	}

	// the store screen is gone: the helper no longer tells this adapter
	void removeListeners() {
		BillingServiceHelper helper = MoonApp.getBillingServiceHelper();
		helper.removeOnInventoryListener(onInventoryChanged);
		helper.removeOnProductsListener(onProductsListener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) MoonApp.getAppContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.store_item_layout, parent, false);
		ImageButton buyButton = (ImageButton) rowView.findViewById(R.id.icon);
		ImageView checked = (ImageView)rowView.findViewById(R.id.checked);
		TextView buyLabel = (TextView) rowView.findViewById(R.id.buyLabel);
		TextView title = (TextView) rowView.findViewById(R.id.firstLine);
		TextView description = (TextView) rowView.findViewById(R.id.secondLine);
		final BBKStoreItem s = values.get(position);
		
		title.setText(s.getTitle());
		description.setText(s.getPrice()+" "+s.getDescription());
		if (s.isPurchased()){
			buyButton.setVisibility(View.GONE);
			checked.setVisibility(View.VISIBLE);
		} else{
			checked.setVisibility(View.GONE);
			buyButton.setVisibility(View.VISIBLE);
		}
		// The label follows the button, so a purchased item shows neither of them.
		buyLabel.setVisibility(buyButton.getVisibility());

		// Other product types keep the button image and label text from the layout.
		if (s.getType() == BBKProductBase.ProductType.SubscriptionProduct){
			buyButton.setImageResource(R.drawable.subscribe_app_purchase);
			buyLabel.setText("Subscribe");
		}
		
		buyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				BBKPurchasingManagerBase manager = MoonApp.getPurchasingManager();
				// The activity is read at click time; if it has been collected or no purchasing
				// manager exists, the click does nothing.
				Activity activity = refActivity.get();
				if ((manager != null) && (activity != null)){
					manager.purchase(activity, s.getSKU());
				}
			}
		});
		return rowView;
	}
	
	void updateProducts(){
		Inventory inventory = Inventory.getInstance();
		clear();
		// An empty map is only logged; the list then stays empty after clear().
		if (inventory.mSkuMap.isEmpty()){
			Log.w(LOG_TAG, "products list is empty");
		}
		for (SKU key: inventory.mSkuMap.keySet()){
			BBKProductBase product = inventory.mSkuMap.get(key);
			BBKStoreItem item = new BBKStoreItem(product);
			item.set_purchase(inventory.hasPurchase(key));
			add(item);
		}
		notifyDataSetChanged();
	}
	
	void updatePurchases(){
		Inventory inventory = Inventory.getInstance();
		// Only updates flags on existing items; a product newly added to the inventory shows up
		// only after updateProducts runs.
		for (BBKStoreItem item: values){
			SKU sku = item.getSKU();
			item.set_purchase(inventory.hasPurchase(sku));
		}
		notifyDataSetChanged();
	}

	private OnInventoryListener onInventoryChanged = new OnInventoryListener() {
		@Override
		public void onInventoryChanged() {
			updatePurchases();
		}
	};
	
	private OnProductsListener onProductsListener = new OnProductsListener() {
		@Override
		public void onProductsChanged() {
			updateProducts();
		}
	};
}
