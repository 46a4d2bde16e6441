/*
 * Shows the friends of the user passed as "model" in params, loading them in one request with
 * pull-to-refresh. onViewCreated binds the ListView and starts the load through
 * updateStatusBarMargin. The callback turns the UserModel results into FriendKtAdapter rows, and
 * releasing the page sets UserProfilePage.friendsChanged.
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.FriendKtAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsPage extends ListPage implements ActionListener {
	private ArrayList<ListItem> items;
	private UserModel model;
	private boolean isMyProfile;

	public FriendsPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params must hold a UserModel under "model", and the intent must not be null, since both
		// are dereferenced here.
		this.model = (UserModel) params.get("model");
		this.isMyProfile = intent.getBooleanExtra("is_myprofile", false);
	}

	private ArrayList<ListItem> toItems(ArrayList<JsonParsable> items) {
		// A null result counts as empty; every element is cast to UserModel.
		final int size = items == null ? 0 : items.size();
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			final UserModel model = (UserModel) items.get(i);
			final FriendKtAdapter item = new FriendKtAdapter(this, model);
			listItems.add(item);
		}
		return listItems;
	}

	private void showItems(ArrayList<ListItem> items, int offset) {
		// On the first offset a new adapter is installed; otherwise the existing adapter's items
		// are replaced, not appended, before the refresh.
		if (isFirstPage(offset)) {
			this.items = items;
			ItemAdapter itemAdapter = new ItemAdapter(getContext(), listView, this.items);
			listView.setAdapter(itemAdapter);
		} else {
			ItemAdapter itemAdapter = (ItemAdapter) listView.getAdapter();
			itemAdapter.replaceItems(items);
			itemAdapter.refresh();
		}
		// Pull-to-refresh is set up again after every result.
		setupPullRefresh(listView);
	}

	private void updateCloseButton() {
		final int pageIndex = getOffset();
		// Only the user id is sent; pageIndex is captured just to decide whether the result counts
		// as the first page.
		int reqId = FriendApi.listFriendsBy(this.model.getId(), new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean isSuccess,
					Object resObj, Object error) {
				cancelLoading();
				getPullRefreshView().onRefreshComplete();
				if (isSuccess) {
					Paginator paginator = (Paginator) resObj;
					final ArrayList<JsonParsable> items = paginator.getItems();
					showItems(toItems(items), pageIndex);
					showContentView();
				} else {
					PageUtils.showErrorToast(error);
					forceShowContentView();
				}
			}
		});
		this.addRequestTag(reqId);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		this.listView = (ListView) rootView.findViewById(R.id.lanvotec_other_friends_listview);
		hideLoading();
		updateStatusBarMargin();
	}

	@Override
	public void onItemAction(ListItem caller, int action, Object tag) {
		// Only action 1, which opens the user page for tag, is handled.
		switch (action) {
		case 1:
			PageUtils.openUserPage(this, tag);
			break;
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_other_user_friends_list;
		config.pageName = "user_friends";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBackButton = true;
		// The title depends on the "is_myprofile" extra read in the constructor.
		if(isMyProfile){
			options.title = context.getString(R.string.kt_my_friends);
		}else{
			options.title = context.getString(R.string.kt_friends);
		}
		return TitleBarFactory.createTitleBar(context, this, options);
	}
	@Override
	public void release(Context context) {
		this.model = null;
		// The flag is set on every release, whether or not the list changed.
		UserProfilePage.friendsChanged = true;
		this.items = null;
		super.release(context);
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_other_friends_listview };
	}

    @Override
    protected void updateStatusBarMargin() {
        updateCloseButton();
    }
    
    @Override
    public void onReset() {
    	super.onReset();
    	// Ends any pull-refresh still in progress when the page is reset.
    	getPullRefreshView().onRefreshComplete();
    }
}
