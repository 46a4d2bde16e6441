/*
 * Lets a logged-in user pick other players and send them friend requests, either from a suggested
 * list or from a keyword search typed in the title bar. When the view is created, the list view is
 * cached and suggestions load. Submitting a search sets the searching flag, after which
 * updateStatusBarMargin pages through search results instead of suggestions. Rows are
 * InviteUserAdapter items whose actions add to or remove from selectedPlayers, and that selection
 * decides whether the invite button is enabled. Sending joins the selected ids into one request;
 * on success it marks every selected row as invited and empties the selection.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.adapter.InviteUserAdapter;
import com.elmetia.core.BindingState;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each network callback checks isReleased before touching the view, since a reply can arrive after
 * the page has been released.
 */
public class AddFriendsPage extends ListPage implements ActionListener {

    /**
     * Rows from the most recent showItems call; replaced, not accumulated, on each page.
     */
    ArrayList<ListItem> pageItems;
    /**
     * True when BindingState reports region 0, which selects the "China" plugin set rather than
     * "International".
     */
    boolean isChina;
    private final int pageSize = 20;
    /**
     * Raw player models from the latest response, overwritten by buildItems on every load.
     */
    private ArrayList<JsonParsable> friendList = null;
    private ItemAdapter listAdapter = null;
    private String searchKeyword;
    private boolean resumed = false;
    private boolean searching;

    /**
     * Whether any social plugin supports posting a status or requesting friends for this region.
     */
    private boolean hasSnsPlugins;

    public AddFriendsPage(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context, intent, arguments);

        friendList = new ArrayList();
        this.searching = false;

        isChina = BindingState.getRegion() == 0;

        ArrayList<KTPlugin> plugins = KTSNS.getPlugins(getContext(),
                                             "postStatus", isChina ? "China" : "International");
        ArrayList<KTPlugin> friendPlugins = KTSNS.getPlugins(getContext(),
                                                   "requestFriends", isChina ? "China" : "International");
        // A null plugin list counts as empty, so hasSnsPlugins is true only if at least one of the
        // two lookups returned a plugin.
        hasSnsPlugins = (plugins!=null && !plugins.isEmpty()) ||
                                (friendPlugins!=null && !friendPlugins.isEmpty());
    }

    /**
     * Runs from onViewCreated. It first caches the list view and clears the selection, then loads
     * the first page of suggestions; the order matters because showItems sets its adapter on
     * this.listView.
     */
    private void hideFooter() {
        updateCloseButton();
        showFooter();
    }

    /**
     * The cursor is reset so results begin at the first page. searching must be true before
     * updateStatusBarMargin runs, otherwise that method would load suggestions instead of calling
     * the search API.
     */
    private void startSearch() {
        this.resetCursor();
        searching = true;
        this.adjustLayout();
        updateStatusBarMargin();
    }

    /**
     * Loads pageSize (20) suggested players and always shows them as the first page, replacing the
     * adapter. It returns without loading if the login requirement is not met or the page is
     * already released.
     */
    private void loadSuggestions() {
        LoginSettings settings = new LoginSettings();
        // The login page may be shown only when this page is not standalone; mode 1 is passed to
        // the login check as is.
        settings.showLoginPage = !standalone;
        settings.mode = 1;
        if (!PageUtils.requireLoginWith(this, settings, null)) {
            return;
        }

        if (this.isReleased()) {
            return;
        }

        // The previous selection refers to rows about to be replaced, so it is dropped and the
        // invite button stays disabled until a new row is picked.
        this.selectedPlayers.clear();
        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(false);

        hideLoading();
        addRequestTag(FriendApi.listSpecifiedUsers(String.valueOf(pageSize), null, null, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object err) {
                if (!AddFriendsPage.this.isReleased()) {
                    AddFriendsPage.this.cancelLoading();
                    Paginator page = null;
                    if (succeeded) {
                        page = (Paginator) result;
                        if (page != null) {
                            ArrayList<JsonParsable> players = page.getItems();
                            ArrayList<ListItem> items = buildItems(players);
                            // Offset 0 makes showItems build a new adapter instead of appending.
                            showItems(items, 0);
                        }
                        showContentView();
                    } else {
                        // On failure an error toast is shown and the content view is still forced
                        // on screen.
                        PageUtils.showErrorToast(err);
                        AddFriendsPage.this.forceShowContentView();
                    }
                    // applyResult runs on both outcomes; after a failure it gets a null page and a
                    // failure flag of true.
                    AddFriendsPage.this.applyResult(page, !succeeded, 15);
                }
            }
        }));
    }

    /**
     * Sends one friend request call covering every selected player. Nothing is sent if the login
     * requirement fails or nothing is selected.
     */
    private void sendInvites() {
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }

        if (!this.selectedPlayers.isEmpty()) {
            // Builds a comma-separated id list: selected ids 7 and 9 give "7,9,", and the trailing
            // comma is cut below to leave "7,9".
            String request = "";
            for (InviteUserAdapter player : this.selectedPlayers) {
                UserModel playerData = (UserModel) player.getData();
                request += playerData.userId + ",";
            }
            if (request.length() > 0) {
                request = request.substring(0, request.length() - 1);
            }

            hideLoading();
            addRequestTag(FriendApi.requestFriendship(request, new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object error) {
                    if (AddFriendsPage.this.isReleased()) {
                        return;
                    }
                    cancelLoading();
                    if (succeeded) {
                        // On success the button is disabled and each selected row gets action code
                        // 1, the same code handleNotification applies for an invite sent
                        // elsewhere. The selection is then cleared before the list is redrawn.
                        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(false);
                        for (InviteUserAdapter player : selectedPlayers) {
                            player.onAction(1, 0, null);
                        }
                        selectedPlayers.clear();
                        listAdapter.refresh();
                    } else {
                        PageUtils.showErrorToast(error);
                    }
                }
            }));
        }
    }

    /**
     * Wraps each UserModel in an InviteUserAdapter with this page as its listener; a null list
     * yields no rows. The given list also replaces friendList.
     */
    private ArrayList<ListItem> buildItems(ArrayList<JsonParsable> players) {
        this.friendList = players;
        int count = players == null ? 0 : players.size();
        ArrayList<ListItem> items = new ArrayList();
        for (int i = 0; i < count; i++) {
            UserModel playerData = (UserModel) players.get(i);
            InviteUserAdapter item = new InviteUserAdapter(this, playerData, false);
            items.add(item);
        }
        return items;
    }

    /**
     * The first page gets a new adapter on the list view; later pages are added to the adapter
     * already attached to it.
     */
    private void showItems(final ArrayList<ListItem> items, int offset) {
        this.pageItems = items;
        ListView listView = (ListView) getView().findViewById(R.id.lanvotec_players_listview);
        if (this.isFirstPage(offset)) {
            this.listAdapter = new ItemAdapter(this.getContext(), this.listView, items);
            this.listView.setAdapter(this.listAdapter);
        } else {
            // Later pages read the adapter back from the view and append to it, so
            // this.listAdapter always ends up pointing at the adapter in use.
            this.listAdapter = ItemAdapter.from(listView);
            this.listAdapter.addItems(items);
            this.listAdapter.refresh();
        }
    }

    /**
     * Resets the paging cursor and reloads suggestions; the text watcher also calls it to leave
     * search mode when the search field is cleared.
     */
    public void showFooter() {
        //show default suggestions
        this.resetCursor();
        loadSuggestions();
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        hideFooter();
    }


    @Override
    public void onClickedView(View view) {
        switch (view.getId()) {
            case R.id.lanvotec_add_friends_action:
                sendInvites();
                break;
        }
    }

    @Override
    protected void setupPullRefresh(AdapterView listView) {
        super.setupPullRefresh(listView);
    }

    @Override
    public void handleNotification(Notification n) {
        super.handleNotification(n);

        // A login event reloads the current view: search results if a search is active,
        // suggestions otherwise.
        if (LoginManager.isLoginEvent(n)) {
            updateStatusBarMargin();
        } else if (n.hasName("kt.friend.invi.sent")) {
            UserModel friend = (UserModel) n.obj;
            if (friend != null && this.listView != null) {
                ItemAdapter adapter = ItemAdapter.from(this.listView);
                if (adapter != null) {
                    ListItem item = adapter.findItem(friend.userId);
                    if (item != null) {
                        item.onAction(1, 0, null);
                        this.removeSelected((InviteUserAdapter) item);
                        adapter.refresh();
                    }
                }
            }
        }
    }

    /**
     * Row action codes: 2 opens the user's page with the action data, 0 selects and 1 deselects
     * the InviteUserAdapter passed as data.
     */
    @Override
    public void onItemAction(ListItem item, int code, Object data) {
        switch (code) {
            case 2:
                PageUtils.openUserPage(this, data);
                break;
            case 0:
                this.addSelected((InviteUserAdapter) data);
                break;
            case 1:
                this.removeSelected((InviteUserAdapter) data);
                break;
        }
    }

    @Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_add_friend_players_layout;
        config.pageName = "friends_add";
        config.trackPageView = true;

        // The invite button is the only id listed here, and it is the one id onClickedView reacts
        // to.
        config.clickableIds = new int[]{R.id.lanvotec_add_friends_action};
    }

    /**
     * The invite button is enabled exactly when the selection is non-empty; addSelected and
     * removeSelected both recompute this after changing the list.
     */
    public void addSelected(InviteUserAdapter player) {
        this.selectedPlayers.add(player);
        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(!this.selectedPlayers.isEmpty());
    }

    /**
     * Rows currently picked for inviting. As an ArrayList it keeps duplicates, and remove drops
     * only one matching entry. release sets it to null.
     */
    private ArrayList<InviteUserAdapter> selectedPlayers = new ArrayList();

    @Override
    protected String[] getEventNames() {
        // Subscribes to login, invite-sent and SNS-invite events; handleNotification reacts to the
        // first two.
        return new String[]{"kt.login",
                        "kt.friend.invi.sent",
                        "kt.friend.snsinv"};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        options.title = this.getContext().getResources().getString(R.string.kt_add_friends);
        options.addSearchButton();
        options.searchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        // Submitting a non-blank query from the keyboard starts a search, and blank or
        // whitespace-only text is ignored. Returning false leaves the editor action unconsumed.
        options.editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                            adjustLayout();
                            startSearch();
                        }
                    default:
                        break;
                }
                return false;
            }
        };
        options.textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The empty check uses the raw text, so clearing the field leaves search mode and
                // reloads suggestions, while a field holding only spaces keeps the current mode.
                // The stored keyword is then trimmed for the search call.
                searchKeyword = s.toString();
                if (searchKeyword.length() == 0) {
                    searching = false;
                    showFooter();
                }
                searchKeyword = s.toString().trim();
            }
        };

        View view = TitleBarFactory.createTitleBar(context, this, options);
        return view;
    }

    public void removeSelected(InviteUserAdapter player) {
        this.selectedPlayers.remove(player);

        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(!this.selectedPlayers.isEmpty());
    }

    @Override
    public void release(Context context) {
        // The selection is emptied and dropped before the base class releases the page.
        if (selectedPlayers != null) {
            selectedPlayers.clear();
            selectedPlayers = null;
        }
        super.release(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_players_listview};
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

        this.resumed = false;
    }

    @Override
    public void onStop(Context context) {
        // The soft keyboard is hidden through this page's view before the base class stops the
        // page.
        KeyboardUtils.hideKeyboard(this.getView());
        super.onStop(context);

        this.resumed = true;
    }

    /**
     * Caches the list view from the layout, installs the shared scroll listener on it and clears
     * the selection.
     */
    public void updateCloseButton() {
        ((Activity) this.getContext()).getLayoutInflater();
        this.listView = (ListView) this.getView().findViewById(R.id.lanvotec_players_listview);
        PageUtils.installScrollListener(this.listView);
        this.selectedPlayers.clear();
    }

    /**
     * Loads the next page of whichever list is active. In search mode it asks for up to 200
     * matches of searchKeyword from the current offset and cursor; otherwise it reloads
     * suggestions from the start.
     */
    @Override
    protected void updateStatusBarMargin() {
        if (this.searching) {
            final int offset = this.getOffset();
            long cursor = this.getCursor();
            hideLoading();
            addRequestTag(FriendApi.searchUsers(searchKeyword, "" + offset, "200", String.valueOf(cursor), new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object err) {
                    if (!AddFriendsPage.this.isReleased()) {
                        AddFriendsPage.this.cancelLoading();
                        Paginator page = null;
                        if (succeeded) {
                            page = (Paginator) result;
                            if (page != null) {
                                // An empty first page of results disables the invite button and
                                // shows a no-results toast. Rows are still built, so the list is
                                // replaced with an empty one.
                                if (AddFriendsPage.this.isFirstPage(offset)) {
                                    if (page.getItems().size() == 0) {
                                        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(false);
                                        Tools.showToast(R.string.kt_no_results);
                                    }
                                }
                                ArrayList<JsonParsable> friends = page.getItems();
                                ArrayList<ListItem> items = buildItems(friends);
                                // Passing the request's captured offset makes a first page replace
                                // the adapter and a later page append to it.
                                showItems(items, offset);
                            }
                        } else {
                            PageUtils.showErrorToast(err);
                        }
                        applyResult(page, !succeeded, 200);
                    }
                }
            }));
        } else {
            loadSuggestions();
        }
    }
}
