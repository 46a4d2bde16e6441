/*
 * Shows a grid of the device's videos from the media store, lets the user pick at most one, and
 * reports the pick to a Handler passed in the page params. On view creation a background task
 * queries the store, groups videos by parent folder and signals the main thread with handler
 * messages 0 to 2, while message 3 delivers a copy of the selection. Selection and video lists
 * live in static fields that are cleared in onDestroy. Tapping a thumbnail opens a player whose
 * confirm layer replaces the pick through a notification, and tapping the title opens an album
 * menu that switches the grid.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.VideoItemAdapter;
import com.elmetia.condition.Condition;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoSelectPage extends BasePage implements ActionListener{
	private ArrayList<String> albumNames = new ArrayList<String>();
	/**
	 * Static so that the static queryVideos can fill it; only a query without a callback rebuilds
	 * it.
	 */
	private static ArrayList<VideoModel> allVideos;
	/**
	 * Keys are album positions that match albumNames indexes, so album i is named
	 * albumNames.get(i).
	 */
	private HashMap<Integer, ArrayList<VideoModel>> albumVideos;
	private ItemAdapter adapter;
	private GridView gridView;
	/**
	 * Public and static, so other code can read the current pick; each constructor replaces it
	 * with an empty list.
	 */
	public static ArrayList<VideoModel> selectedVideos;
	/**
	 * Static, so a videoMaxCount param also changes the value seen by later instances.
	 */
	public static int maxCount = 9;
	/**
	 * Menu item id of the shown album: 0 for all videos, i + 1 for albumVideos key i.
	 */
	private int selectedAlbumIndex;
	/**
	 * Maps each video path to its media store id; only full queries fill it.
	 */
	private static HashMap<String, String> pathToIdMap;
	private boolean showSelectView = true;
	private boolean hideAlbumSelect;
	
	private boolean hasLoaded;
	private Handler videoRequestListener;
	
	private ViewEnabler emptyController;
	private Condition emptyCallback;
	public VideoSelectPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		PageConfig config = obtainPageConfig();
		config.hideCloseButton = true;

		// May be null, and then the pick is not forwarded anywhere.
		videoRequestListener = (Handler) params.get("videoRequestListener");
		if (params.containsKey("isShowSelectView")) {
			showSelectView = (Boolean) params.get("isShowSelectView");
		}
		if (params.containsKey("videoMaxCount")) {
			maxCount = (Integer) params.get("videoMaxCount");
		}
		this.setNavigator(OverlayController.getPage());
		selectedVideos = new ArrayList<VideoModel>();
	}

	/**
	 * Reads the duration in milliseconds from the file itself and returns 0 if the source cannot
	 * be opened or no duration is stored; the retriever is released in every case.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private static long getVideoDuration(final String path) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		String timeStr;
		try {
			mmr.setDataSource(path);
			timeStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
		if (!TextUtils.isEmpty(timeStr)) {
			long time = Long.parseLong(timeStr);
			return time;
		}
		return 0;
	}
	
	public interface VideoLoadCallback{
		public void onVideoLoaded(VideoModel video);
	}
	
	/**
	 * 通过视频的path查询并填充视频信息。
	 * @param context
	 * @param video 已设置path的视频
	 * @param callback 回调后设置视频
	 */
	public static void loadVideoInfo(Context context, VideoModel video, VideoLoadCallback callback){
		ContentResolver cr = context.getContentResolver();
		String selection = MediaStore.Video.Media.DATA + "=?";
		String[] selectionArgs = {video.path};
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
		
		if(cursor != null){
			// Only the first matching row is used, and unlike queryVideos a zero duration is kept.
			// The callback gets null when no row matches or the query returns no cursor.
			if(cursor.getCount() > 0 && cursor.moveToNext()){
				String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				
				video.title = title;
				video.mimeType = mimeType;
				video.duration = (int) duration;
				video.size = size;
				video.origId = id;
				video.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				
				// A video is usable only if size and duration are both strictly below the
				// ImageConfig limits, so a size equal to maxLength is disabled.
				video.enabled = size < ImageConfig.maxLength && duration < ImageConfig.maxDuration;
				if(callback != null){
					callback.onVideoLoaded(video);
				}
			}else{
				if(callback != null){
					callback.onVideoLoaded(null);
				}
			}
			cursor.close();
		}else{
			if(callback != null){
				callback.onVideoLoaded(null);
			}
		}
	}
	
	/**
	 * With a callback, queryVideos reports only the newest video (highest id) and leaves the
	 * static lists untouched.
	 */
	public static void loadVideos(Context context, VideoLoadCallback callback){
		queryVideos(context, callback);
	}
	
	/**
	 * Builds a fresh adapter on each call, and an empty or null list gives it null items. Items of
	 * already picked videos then get action 3, the action onItemAction sends on a pick, so a pick
	 * stays marked after switching albums.
	 */
	private void showVideos(ArrayList<VideoModel> videos){
		ArrayList<ListItem> items;
		int count = videos == null ? 0: videos.size();
		if (count > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < count; i++) {
				VideoModel imageModel = videos.get(i);
				ListItem item = new VideoItemAdapter(this, imageModel, showSelectView);
				items.add(item);
			}
		} else {
			items = null;
		}
		this.gridView.setTag("ScrollListener");
		adapter = new ItemAdapter(getContext(), this.gridView, items);
		int count1 = VideoSelectPage.selectedVideos.size();
		for (int i = 0; i < count1; i++) {
			VideoModel imageModel = VideoSelectPage.selectedVideos.get(i);
			// Lookup is by origId, the media store id, so a picked video matches in any album
			// list.
			ListItem item = adapter.findItem(imageModel.origId);
			if(item != null){
				item.onAction(3, 0, null);
			}
		}
		this.gridView.setAdapter(adapter);
	}

	private void initGrid(View root) {
		gridView = (GridView) root.findViewById(R.id.kt_video_gv);
		int orientation =AppContext.getContext().getResources().getConfiguration().orientation;
		// Four columns in landscape, three otherwise.
		int column = orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
		gridView.setNumColumns(column);
	}

	/**
	 * Needs paths and allVideos aligned by index, as queryVideos builds them. Albums are distinct
	 * parent directories in first-seen order, named by their last segment. Example: /a/x/1.mp4,
	 * /a/y/2.mp4, /b/x/3.mp4 give keys 0, 1, 2 named x, y, x, because /a/x and /b/x differ, so two
	 * albums can share a name.
	 */
	private void groupByAlbum(ArrayList<String> paths) {
		ArrayList<String> temporary = new ArrayList<String>();
		albumVideos = new HashMap<Integer, ArrayList<VideoModel>>();

		for (int index = 0; index < paths.size(); index++) {
			String path = paths.get(index);
			String directory = path.substring(0, path.lastIndexOf("/"));
			// 相机胶卷可能为/mnt/sdcard/DCIM/Camera
			String folderName = directory.substring(directory.lastIndexOf("/") + 1);
			if (!temporary.contains(directory)) {
				albumNames.add(folderName);
				temporary.add(directory);
			}
			// 放入对应相册中
			int albumIndex = temporary.indexOf(directory);
			if (albumVideos.containsKey(albumIndex)) {
				ArrayList<VideoModel> arrayList = albumVideos.get(albumIndex);
				arrayList.add(allVideos.get(index));
			} else {
				ArrayList<VideoModel> arrayList = new ArrayList<VideoModel>();
				arrayList.add(allVideos.get(index));
				albumVideos.put(albumIndex, arrayList);
			}
		}
		// The sort keeps the relative order within enabled and within disabled videos.
		int N = albumNames.size();
		for(int i = 0; i < N; i ++){
			sortValidFirst(this.albumVideos.get(i));
		}
		sortValidFirst(allVideos);
	}
	
	/**
	 * Returns null without storage read permission, and then the callback is not called. Rows come
	 * newest id first. Without a callback it rebuilds allVideos and pathToIdMap and returns the
	 * paths in the same order; with no rows it returns an empty list and keeps the old allVideos.
	 * With a callback it hands over the first row, or null when there is none, and returns null.
	 */
	private static ArrayList<String> queryVideos(Context context, VideoLoadCallback callback){
		if (!SysUtils.canReadExternalStorage(context)) {
			return null;
		}
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media._ID
				+ " DESC");
		ArrayList<String> paths = new ArrayList<String>();
		if (cursor != null && cursor.getCount() > 0) {
			if(callback == null){
				pathToIdMap = new HashMap<String, String>();
				allVideos = new ArrayList<VideoModel>();
			}
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				
				VideoModel video = new VideoModel();
				video.title = title;
				video.mimeType = mimeType;
				video.path = path;
				
				// A zero duration from the store is replaced by the one read from the file, which
				// is itself 0 when the file is unreadable.
				if(duration == 0 && (!TextUtils.isEmpty(path))){
					duration = getVideoDuration(path);
				}
				video.duration = (int) duration;
				video.size = size;
				video.origId = id;
				video.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				
				video.enabled = size < ImageConfig.maxLength && duration < ImageConfig.maxDuration;
				if(callback != null){
					// 有回调时只返回第一个视频
					callback.onVideoLoaded(video);
					cursor.close();
					return null;
				}else{
					allVideos.add(video);
					paths.add(path);
					pathToIdMap.put(path, id);
				}
			}
			cursor.close();
			// allVideos stays aligned with paths (cursor order): groupByAlbum indexes both with the
			// same index and puts the valid videos first after grouping.
		} else {
			if(callback != null){
				callback.onVideoLoaded(null);
				if(cursor != null){
					cursor.close();
				}
				return null;
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return paths;
	}
	
	
	/**
	 * Moves disabled videos to the end in place. j is decremented after each removal so the
	 * element shifted into slot j is checked too. Example: [A off, B on, C off, D on] becomes [B,
	 * D, A, C].
	 */
	private static void sortValidFirst(ArrayList<VideoModel> videos){
		// 把不合法的往后挪
		ArrayList<VideoModel> invalids = new ArrayList<VideoModel>();
		for (int j = 0; j < videos.size(); j++) {
			VideoModel video = videos.get(j);
			if (!video.enabled) {
				invalids.add(videos.remove(j));
				j --;
			}
		}
		videos.addAll(invalids);
		invalids.clear();
	}

	/**
	 * Runs the query on the bitmap executor and reports to the page handler: 1 when external
	 * storage is not mounted, 2 when no paths come back (no videos or no permission), 0 after
	 * grouping. hasLoaded is set before message 0, so the title click opens the album menu only
	 * once albums exist.
	 */
	private void createPageView(final Context context) {
		
		BitmapUtil.getExecutor().execute(new Runnable() {

			@Override
            public void run() {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					getHandler().sendEmptyMessage(1);
				} else {
					ArrayList<String> videoPath = queryVideos(context, null);
					if (videoPath == null || videoPath.size() == 0) {
						getHandler().sendEmptyMessage(2);
					} else {
						groupByAlbum(videoPath);
						hasLoaded = true;
						getHandler().sendEmptyMessage(0);
					}

				}
	        }
        });
	}

	@Override
	protected View createView(Context context) {
		return super.createView(context);
	}

	/**
	 * Index 0 means all videos; other indexes are menu ids shifted down by one into albumVideos
	 * keys, so index 2 shows albumVideos.get(1). Ignored while the page is loading; albumName is
	 * not read.
	 */
	void switchAlbum(int index, String albumName) {
		if(this.isLoading()){
			return;
		}
		if (index == 0) {
			showVideos(allVideos);
		} else {
			index--;
			ArrayList<VideoModel> videos = albumVideos.get(index);
			// An empty album leaves the current grid as it is.
			if(videos.size() > 0){
				showVideos(videos);
			}
		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initGrid(view);
		this.hideLoading();
		
		createPageView(context);
		// 1000000 is the id given to the title bar button in createTitleBar. The condition holds
		// when selection is off or at least one video is picked, and onItemAction re-checks it
		// through notifyGroups.
		emptyController = new ViewEnabler(view.findViewById(1000000));
		emptyCallback = new Condition(){

			@Override
            public boolean evaluate() {
				return !showSelectView || selectedVideos.size() > 0;
            }
			
		};
		emptyController.addCondition(emptyCallback);
		
		emptyController.refresh();
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Posted by the confirm layer's OK button; the previewed video replaces any pick and is
		// then sent to the requester.
		if(notification.hasName("kt_video_selected_ok")){
			VideoModel video = (VideoModel) notification.obj;
			selectedVideos.clear();
			selectedVideos.add(video);
			this.updateCloseButton();
		}
	}

	@Override
	public void onItemAction(ListItem item, int action, Object obj) {
		VideoModel videoItem = (VideoModel) obj;
		switch (action) {
		// Action 0 previews the video. For a disabled video the toast shows the limits converted
		// from bytes to MB and from milliseconds to minutes, so maxLength 20971520 and maxDuration
		// 300000 give 20 and 5.
		case 0:
			if(!videoItem.enabled){
				Analytics.showToast(Analytics.format(AppContext.getContext().getString(R.string.kt_video_exceed), ImageConfig.maxLength / 1024 / 1024, ImageConfig.maxDuration / 60000));
			}else{
				// Observers are registered on each preview so the page hears the confirm layer's
				// notification.
				NotificationCenter.addObserver(this, "kt_video_selected_ok");
				NotificationCenter.addObserver(this, "kt_more_image_selected_back");
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("KTVideo", videoItem);
				ArrayList<VideoPlayerLayer.Layer> layers = new ArrayList<VideoPlayerLayer.Layer>();
				layers.add(new VideoSelectLayer());
				
				params.put("layers", layers);
				params.put("creator", LoginManager.getLoginUser());
				PageUtils.showVideoDialog(new Intent(), params, this);
			}
			break;
		case 1: // 点中了选中
			// Single selection: every current pick is removed and its item gets action 2; the
			// tapped video is added with action 3 only if it was not picked before, so tapping the
			// picked video clears the selection.
			boolean needClick = !selectedVideos.contains(videoItem);
			
			if (!selectedVideos.isEmpty()) {
				int n = 0;
				while (n < selectedVideos.size()) {
					// n stays 0 and each remove shrinks the list, so the loop ends when the list
					// is empty.
					VideoModel removedVideo = selectedVideos.remove(n);
					ListItem removedItem = adapter.findItem(removedVideo.origId);
					if (removedItem != null) {
						removedItem.onAction(2, 0, null);
					}
				}
			}
			if (needClick) {
				selectedVideos.add(videoItem);
				ListItem addItem = adapter.findItem(videoItem.origId);
				if (addItem != null) {
					addItem.onAction(3, 0, null);
				}
			}
			// Redraws the grid, then re-checks the title button condition.
			adapter.refresh();
			emptyCallback.notifyGroups();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_video_layout;
		config.pageName = "video_selector";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		// hideAlbumSelect is only read in this class, so it keeps its default false.
		options.showBackButton = !this.hideAlbumSelect;
		options.title = context.getResources().getString(R.string.kt_all);

		ThrottledClickListener onClickListener = new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				// updateStatusBarMargin builds the album menu from the grouped lists, which exist
				// only after the load.
				if(hasLoaded){
					VideoSelectPage.this.updateStatusBarMargin();
				}
			}
		};
		options.titleClickListener = onClickListener;
		ThrottledClickListener onClickListener2 = new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				VideoSelectPage.this.updateCloseButton();
			}
		};
		// Id 1000000 lets onViewCreated find this button for the enabler; tapping it sends the
		// current pick.
		options.addButton(R.drawable.lanvotec_btn_title_selecter, onClickListener2, 1000000,false);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// Clearing and nulling the static lists lets the next page start with fresh ones.
		if(VideoSelectPage.selectedVideos != null){
			VideoSelectPage.selectedVideos.clear();
			VideoSelectPage.selectedVideos = null;
		}
		if(VideoSelectPage.allVideos != null){
			VideoSelectPage.allVideos.clear();
			VideoSelectPage.allVideos = null;
		}
		
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	protected void updateCloseButton() {
		// A copy is sent so later changes to selectedVideos do not change what the handler
		// delivers.
		ArrayList<VideoModel> copyValues = new ArrayList<VideoModel>();
		copyValues.addAll(VideoSelectPage.selectedVideos);
		this.getHandler().obtainMessage(3, copyValues).sendToTarget();
	}

	@Override
	public void onFinish(Context context) {
		if (!this.hideAlbumSelect) {
			super.onFinish(context);
		} 
	}


	/**
	 * Builds the album popup anchored at the title bar: item 0 covers all videos and items 1 to n
	 * the albums, each titled with its count and shown with its first video's thumbnail. Picking a
	 * different item sets the title and switches the grid.
	 */
	protected void updateStatusBarMargin() {
		Context context = this.getContext();
		PopupMenu menu = new PopupMenu(context);
		PopupMenuItem allMenu = new PopupMenuItem(context);
		allMenu.setItemId(0);
		allMenu.setTitle(context.getResources().getString(R.string.kt_all) + " (" + allVideos.size() + ")");
		if (allVideos.size() > 0) {
			allMenu.setImagePath(allVideos.get(0).getThumbnail());
		}
		menu.addItem(allMenu);
		int count = albumVideos.size();
		for (int i = 0; i < count; i++) {
			PopupMenuItem imageMenuItem = new PopupMenuItem(context);
			imageMenuItem.setItemId(i + 1);
			imageMenuItem.setTitle(albumNames.get(i) + " (" + albumVideos.get(i).size() + ")");
			// Every album list holds at least one video, since groupByAlbum creates each list with
			// its first video.
			imageMenuItem.setImagePath(albumVideos.get(i).get(0).getThumbnail());
			menu.addItem(imageMenuItem);
		}

		PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
		MenuConfig menuConfig = new MenuConfig();

		menuConfig.itemSize = this.getContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);

		menuConfig.iconBinder = new MenuConfig.ItemIconBinder() {
			@Override
			public void bindIcon(ImageView imageView, MenuItem menuItem) {
				PopupMenuItem pItem = (PopupMenuItem) menuItem;
				ImageBinder binder = new ImageBinder(imageView, BitmapCacheManager.getThumbnailCache());
				binder.displayImage(pItem.getImagePath(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, imageView, true);
			}
		};

		options.menuConfig = menuConfig;
		options.menu = menu;
		options.anchorView = VideoSelectPage.this.getTitleBar();
		options.checkedIndex = selectedAlbumIndex;
		options.itemStyle = new ActionMenu.ActionMenuListener() {
			@Override
			public void onMenuOpened(ActionMenu actionMenu) {
			}

			@Override
			public void onMenuItemClick(ActionMenu actionMenu, MenuItem item) {
				if (selectedAlbumIndex != item.getItemId()) {
					selectedAlbumIndex = item.getItemId();
					options.checkedIndex = selectedAlbumIndex;
					TextView textView = (TextView) VideoSelectPage.this.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title);

					String title = (String) item.getTitle();
					// Strips the count suffix, so "Camera (12)" becomes "Camera".
					textView.setText(title.subSequence(0, title.indexOf(" (")));

					switchAlbum(selectedAlbumIndex, (String) item.getTitle());
				}
			}
		};
		this.showPopupMenu(options);
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			this.cancelLoading();
			this.showContentView();
			
			if(allVideos.size() > 0){
				showVideos(allVideos);
			}
			break;
		case 1:
			this.cancelLoading();
			Analytics.showToast(R.string.kt_sdcard_unavailable);
			break;
		case 2:
			this.cancelLoading();
			Analytics.showToast(R.string.kt_no_video);
			break;
		case 3:{
			if(videoRequestListener != null){
				// Forwards the copied list as obj with what 0, then calls enterWithAnim.
				videoRequestListener.obtainMessage(0, 0, 0, msg.obj).sendToTarget();
			}
			this.enterWithAnim(getContext());
			break;
		}
		default:
			break;
		}

		return false;
	}

}
