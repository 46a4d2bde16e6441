/*
 * Shows a grid of device images from which the user picks one to crop or several to return, and
 * hands the result back through a Handler taken from the page extras. When the view is created, a
 * background task queries the external images table, fills allImages and the per-folder groups,
 * then posts message 0 so handleMessage shows every image. Tapping the title opens a folder menu
 * that switches the grid to one group. Item action 1 toggles an image in the static selectedImages
 * list, capped at maxCount, and action 0 opens a crop page or a gallery page whose results come
 * back as notifications. confirmSelection sends the selection either as it is or after decoding
 * bitmaps on a worker, which returns through message 3.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.AlbumAdapter;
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
import com.elmetia.model.ImageData;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoPicker extends BasePage implements ActionListener {
	private GridView gridView;

	/**
	 * Comes from the "photoRequestListener" extra; results reach the caller only as what=0
	 * messages on it whose obj is a list of ImageData.
	 */
	private Handler photoRequestHandler;

	/**
	 * Parallel to folderImages: folderNames.get(i) is the last directory name of the folder whose
	 * images are folderImages.get(i).
	 */
	private ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Keyed 0..n-1 in the order folders first appear in the image list; menu item ids are these
	 * keys plus one.
	 */
	private HashMap<Integer, ArrayList<ImageData>> folderImages;
	private ArrayList<ImageData> tempImages = new ArrayList<ImageData>();
	/**
	 * Every queried image, in reverse cursor order; written on the worker thread and read on the
	 * handler thread only after message 0.
	 */
	private ArrayList<ImageData> allImages;
	/**
	 * The list currently in the grid; the gallery gets it along with the tapped image's index in
	 * it.
	 */
	private ArrayList<ImageData> currentImages;
	/**
	 * Set by the worker once allImages and folderImages are built; until then a tap on the title
	 * does nothing.
	 */
	private boolean imagesLoaded;
	/**
	 * Static, so a value set by one picker stays for later pickers that do not pass
	 * "imageMaxCount".
	 */
	public static int maxCount =9;
	/**
	 * Static and shared by every picker; each constructor replaces it with a new list and release
	 * nulls it.
	 */
	public static ArrayList<ImageData> selectedImages;

	private HashMap<String, String> imageIdByPath;

	/**
	 * When false, items are built without selection markers and the confirm button's condition
	 * always holds.
	 */
	private boolean showSelectView = true;
	private Condition selectionChecker;

    private ItemAdapter adapter;

    /**
     * 0 means the "all images" entry and n means folder n-1; it starts at 0 to match the initial
     * full list.
     */
    private int selectedMenuId;

	private boolean needCrop;

	private boolean disableBack;

	private boolean onlyUri;

	/**
	 * Kept so the crop page can be shown on the context the picker was built with.
	 */
	private Context creationContext;

	@Override
	protected void onConfigReady(BasePage.PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_album_layout;
		config.pageName = "image_selector";
		config.trackPageView = true;
	}

	/**
	 * Reads the result handler, select-view flag and max count from extras, and the crop, back and
	 * uri-only flags from the intent.
	 */
	public PhotoPicker(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		obtainPageConfig().hideCloseButton = true;
		this.photoRequestHandler = (Handler) extras.get("photoRequestListener");
		if (extras.containsKey("isShowSelectView"))
			this.showSelectView = (Boolean) extras.get("isShowSelectView");
		if (extras.containsKey("imageMaxCount")) {
			this.maxCount=(Integer)extras.get("imageMaxCount");
		}
		if (intent!=null) {
			needCrop = intent.getBooleanExtra("need_crop", false);
			if (needCrop) {
				// Crop mode picks a single image, so selection markers are turned off whatever the
				// extras said.
				showSelectView =false;
			}


			disableBack=intent.getBooleanExtra("disable_back", false);
			onlyUri = intent.getBooleanExtra("only_uri", false);
		}
		creationContext = context;
		this.selectedImages = new ArrayList<ImageData>();
	}

	/**
	 * Rebuilds the adapter for the given list, then restores the checked state of images already
	 * selected, including ones picked while another folder was shown.
	 */
	private void showImages(ArrayList<ImageData> images) {
		ArrayList<ListItem> items = null;

		// A null or empty list leaves items null, and that null is handed to the new adapter.
		int imageCount = images == null ? 0 : images.size();
		if (imageCount > 0) {
			items = new ArrayList<ListItem>();
			for (ImageData p : images) {
				AlbumAdapter item = new AlbumAdapter(this, p,showSelectView);
				items.add(item);
			}


		}

		gridView.setTag("ScrollListener");
		// A new adapter replaces the previous one on every call, so adapter always refers to the
		// list most recently shown.
		adapter = new ItemAdapter(getContext(), gridView, items);

		int size= selectedImages.size();
		for (int i=0;i<size;i++){
			// Matching uses origId, so a selected image missing from this list is simply skipped.
			ListItem item = adapter.findItem(selectedImages.get(i).origId);
			if (item != null) {
				// state 3: selected
				item.onAction(3, 0, null);
			}
		}


		gridView.setAdapter(adapter);
	}

	private void initGridView(View convertView) {
		this.gridView = (GridView) convertView.findViewById(R.id.lanvotec_album_gv);

		int column_count;
		// The column count is fixed when the view is built: 4 in landscape, 3 otherwise.
		if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			column_count = 4;
		} else {
			column_count = 3;
		}
		gridView.setNumColumns(column_count);
	}

	/**
	 * Groups allImages by parent directory. Example: "/sdcard/DCIM/Camera/a.jpg" gives folderPath
	 * "/sdcard/DCIM/Camera", firstFolderIndex 0, the same folderPathKey, and the name "Camera".
	 * "x/y/a.jpg" gives folderPath "x/y" but the key "/y", so it is not grouped.
	 */
	private void buildFolders(ArrayList<String> paths) {
		ArrayList<String> folderKeys = new ArrayList<String>();
		folderImages = new HashMap<Integer, ArrayList<ImageData>>();
		// Index i in paths is the same image as index i in allImages, because the worker builds
		// both lists in the same order; allImages must be filled before this runs.
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			int lastIndex = path.lastIndexOf("/");
			String folderPath = path.substring(0, lastIndex);
			int lastFolderIndex = folderPath.lastIndexOf("/");
			int firstFolderIndex = folderPath.indexOf("/");
			String key = folderPath.substring(lastFolderIndex + 1);
			String folderPathKey = path.substring(firstFolderIndex, lastIndex);
			// only paths starting with "/" are grouped into folders
			if (folderPath.equals(folderPathKey)) {
				if (!folderKeys.contains(folderPathKey)) {
					folderNames.add(key);
					folderKeys.add(folderPathKey);
				}
				// The folder's position in folderKeys is its map key and also its index in
				// folderNames, since both lists only grow together.
				int folderKeyIndex = folderKeys.indexOf(folderPathKey);
				if (folderImages.containsKey(folderKeyIndex)) {
					ArrayList<ImageData> folderImageList = folderImages.get(folderKeyIndex);
					folderImageList.add(allImages.get(i));
				} else {
					ArrayList<ImageData> folderImageList = new ArrayList<ImageData>();
					folderImageList.add(allImages.get(i));
					folderImages.put(folderKeyIndex, folderImageList);
				}

			}
		}
	}

	/**
	 * Runs the media query on BitmapUtil's executor. It posts message 1 when storage is not
	 * writable or nothing is found, and message 0 once the lists are ready.
	 */
	private void createPageView(final Context context) {
		BitmapUtil.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (!SysUtils.canWriteExternalStorage(context)) {
					getHandler().sendEmptyMessage(1);
					return;
				}

				String[] thumbColumns = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA};
				// Each selected column is read by name through the Media constants below; no
				// selection or sort order is given, so rows come in the provider's default order.
				Cursor cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<String> paths = new ArrayList<String>();
				ArrayList<Uri> uris = new ArrayList<Uri>();
				if (cur != null) {
					Uri baseUri = Uri.parse("content://media/external/images/media");
					int imageIdColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
					imageIdByPath = new HashMap<String, String>();
					while (cur.moveToNext()) {
						// Get the field values.
						String imageId = cur.getString(imageIdColumn);
						String path = cur.getString(dataColumn);
						// Inserting at index 0 reverses the cursor order in ids, paths and uris
						// alike, keeping the three lists aligned.
						ids.add(0, imageId);
						paths.add(0, path);
						imageIdByPath.put(path, imageId);
						// Each content uri is the media base uri with the row id appended.
						uris.add(0, Uri.withAppendedPath(baseUri, imageId));
					}
					cur.close();
				}

				// An empty result is reported with the same message 1 as unavailable storage.
				if (ids.size() == 0 || paths.size() == 0) {
					getHandler().sendEmptyMessage(1);
					return;
				}

				allImages = new ArrayList<ImageData>();
				for (int i = 0, count = ids.size(); i < count; i++) {
					ImageData data = new ImageData();
					data.origId = ids.get(i);
					data.path = paths.get(i);
					data.uri = uris.get(i);
					allImages.add(data);
				}

				// buildFolders indexes into allImages, so it must run after allImages is built.
				buildFolders(paths);

				imagesLoaded = true;


				// A page released during the query gets no message, so the handler never touches
				// the lists that release cleared.
				if (isReleased())
					return;

				getHandler().sendEmptyMessage(0);
			}
		});
	}

	@Override
	protected View createView(Context page) {
		return super.createView(page);
	}

	/**
	 * Index 0 shows every image; any other index is shifted down by one to reach folderImages,
	 * matching the ids set in showFolderMenu.
	 */
	void onFolderSelected(int index, String folderName) {
		if (isReleased())
			return;

		if (index == 0) {
			//all
			currentImages = allImages;
			showImages(allImages);
		} else {
			index--;


			ArrayList<ImageData> imageIds = folderImages.get(index);
			// Each folder list is created holding one image, so this only guards the lookup.
			if (imageIds.size() > 0) {
				currentImages = imageIds;
				showImages(imageIds);
			}
		}
	}

	@Override
	protected void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		initGridView(root);
		// The loading state stays until handleMessage receives message 0 or 1 from the query
		// below.
		this.showLoading(false, false);
		createPageView(context);
		if (!needCrop) {
			// Only outside crop mode does the title bar have a right button, so selectionChecker
			// exists only then.
			ViewEnabler enabler = new ViewEnabler(root.findViewById(R.id.lanvotec_titlebar_btn_right));
			selectionChecker = new Condition() {

				@Override
				public boolean evaluate() {
					// With select markers on, the button is enabled only while at least one image
					// is selected, for example 0 selected gives disabled and 1 gives enabled.
					return !showSelectView || selectedImages.size() > 0;
				}
			};
			enabler.addCondition(selectionChecker);
			enabler.refresh();
		}
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// The crop page's bitmap is wrapped in a one-item list and sent as what=0, the same shape
		// confirmSelection produces.
		if (notification.hasName("kt_image_cropped")) {
			Bitmap bitmap = (Bitmap) notification.obj;
			if (photoRequestHandler != null) {
				ArrayList<ImageData> datas = new ArrayList<ImageData>();
				ImageData data = new ImageData();
				data.bitmap = bitmap;
				datas.add(data);
				photoRequestHandler.obtainMessage(0, 0, 0, datas).sendToTarget();
			}
			enterWithAnim(getContext());
		}else if (notification.hasName("kt_more_image_selected_ok")) {
			// The gallery confirmed: its list becomes the selection, which is then delivered right
			// away.
			ArrayList<ImageData> datas = (ArrayList<ImageData>)notification.obj;
			selectedImages.clear();
			selectedImages.addAll(datas);
			confirmSelection();
		}else if (notification.hasName("kt_more_image_selected_back")) {
			ArrayList<ImageData> datas = (ArrayList<ImageData>)notification.obj;
			// The old items must be unmarked before the list is cleared, since this loop walks the
			// old selection.
			for(ImageData data : selectedImages) {
				ListItem item = adapter.findItem(data.origId);
				if (item != null) {
					// state 2: unselected
					item.onAction(2, 0, null);
				}
			}
			selectedImages.clear();
			// Then every image the gallery returned is marked and becomes the new selection.
			for(ImageData data : datas) {
				ListItem item = adapter.findItem(data.origId);
				if (item != null) {
					item.onAction(3, 0, null);
				}
			}
			selectedImages.addAll(datas);

			// The adapter is refreshed and the condition re-evaluated so the grid and the confirm
			// button both reflect the new selection.
			adapter.refresh();
			selectionChecker.notifyGroups();
		}
	}


	@Override
	public void onItemAction(ListItem item, int actionCode, Object obj) {
		ImageData imageData = (ImageData) obj;

		switch (actionCode) {
			case 1:
				// toggle selection
				if (selectedImages.size() == maxCount && !selectedImages.contains(obj)) {
					String toast = Analytics.format(AppContext.getContext().getString(R.string.kt_max_of_photos),
							new Object[]{this.maxCount});
					Analytics.showToast(toast);
				} else {
					// contains and remove use ImageData.equals; the item's checked state is
					// changed to match the list.
					if (selectedImages.contains(imageData)) {
						selectedImages.remove(imageData);
						ListItem image= adapter.findItem(imageData.origId);
						if (image!=null) {
							image.onAction(2, 0, null);
						}
					} else
					{
						selectedImages.add(imageData);
						ListItem image= adapter.findItem(imageData.origId);
						if (image!=null) {
							image.onAction(3, 0, null);
						}
					}
					adapter.refresh();
					this.selectionChecker.notifyGroups();
				}
				break;
			case 0:
				// open the image
				if (needCrop) {
					// The cropped result arrives as the "kt_image_cropped" notification, handled
					// in handleNotification.
					NotificationCenter.addObserver(this, "kt_image_cropped");


					Intent i = new Intent();
					i.putExtra("image_path", imageData.path);
					AvatarCropPage page = new AvatarCropPage(getContext(), i, null);
					showPageWithAnim(creationContext, page);
				}else {
					// The gallery reports back through these two notifications, either confirming
					// a selection or returning one.
					NotificationCenter.addObserver(this, "kt_more_image_selected_ok");
					NotificationCenter.addObserver(this, "kt_more_image_selected_back");


					Intent i = new Intent();
					HashMap<String, Object> extras = new HashMap<String, Object>();
					i.putExtra("image_isPreview", false);
					// The position is the tapped image's index in currentImages, so the gallery
					// opens on that image in the folder being shown.
					i.putExtra("image_postion", currentImages.indexOf(obj));
					i.putExtra("image_select_max_count", maxCount);
					extras.put("image_urls",  currentImages);
					extras.put("selected_image_urls", selectedImages);
					PageUtils.showImageGallery(i, extras,this);
				}
				break;
		}
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions titleBarOptions = new TitleBarFactory.TitleBarOptions();
		// With disable_back set, the title bar shows no back button and onBackPressed ignores the
		// key.
		titleBarOptions.showBackButton = !disableBack;
		titleBarOptions.title = context.getResources().getString(R.string.kt_photo_select);
		titleBarOptions.titleClickListener = new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// folderImages and allImages are only set once loading finishes, so the menu waits
				// for imagesLoaded.
				if (imagesLoaded)
					showFolderMenu();
			}};
			// Crop mode returns through the crop page, so the confirm button is added only outside
			// it.
			if (!needCrop) {
				titleBarOptions.addButton(R.drawable.lanvotec_btn_title_selecter, new ThrottledClickListener() {

					@Override
					public void onThrottledClick(View v) {
						confirmSelection();
					}
				}, R.id.lanvotec_titlebar_btn_right, false);
			}
						return TitleBarFactory.createTitleBar(context, this, titleBarOptions);
					}

	@Override
	public void release(Context context) {
		super.release(context);
		// selectedImages is static, so nulling it here affects every picker until the next
		// constructor creates a new list.
		if (selectedImages!=null) {
			selectedImages.clear();
			selectedImages = null;
		}

		if (allImages!=null) {
            allImages.clear();
            allImages = null;
        }
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}


	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onBackPressed(Context context) {
		// The back key is swallowed when disable_back was set in the intent.
		if (!disableBack)
			super.onBackPressed(context);
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);

		// 0 means the query finished, 1 means no storage or no images, and 3 carries the decoded
		// selection from confirmSelection.
		switch (msg.what) {
			case 0:
				this.cancelLoading();
				showContentView();
				int count = allImages.size();
				// The worker only posts 0 when it found images, so the full list is shown and
				// becomes currentImages.
				if (count > 0) {
					currentImages = allImages;
					showImages(allImages);
				}
				break;
			case 1:
				this.cancelLoading();
				Analytics.showToast(R.string.kt_sdcard_unavailable);
				break;
			case 3:
				// The decoded list is forwarded unchanged to the caller's handler as what=0.
				if (photoRequestHandler != null) {
					photoRequestHandler.obtainMessage(0, 0, 0, msg.obj).sendToTarget();
				}
				enterWithAnim(getContext());
				break;
		}
		// Returns false after handling the message.
		return false;
	}


	// 多张
	protected void confirmSelection() {
		// Without only_uri, bitmaps are decoded off the main thread and the list comes back as
		// message 3; with only_uri, the ImageData list is sent straight to photoRequestHandler,
		// which must be set for that path.
		final int count = selectedImages.size();
		if (onlyUri) {
			ArrayList<ImageData> datas = new ArrayList<ImageData>(count);
			datas.addAll(selectedImages);
			photoRequestHandler.obtainMessage(0, 0, 0, datas).sendToTarget();
			enterWithAnim(getContext());
		}else {
			// The worker gets a snapshot, so later changes to selectedImages, or release nulling
			// it, do not affect the list being decoded.
			final ArrayList<ImageData> selection = new ArrayList<ImageData>(selectedImages);
			BitmapUtil.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					int  size = selection.size();
					for (int i=0 ;i< size;i++) {
						ImageData imageData = selection.get(i);
						// Each ImageData is the same object held in selectedImages, so its bitmap
						// field is filled in place, bounded by cropSize on both sides.
						imageData.bitmap = BitmapUtil.decodeFile(imageData.path, ImageConfig.cropSize,ImageConfig.cropSize);
					}
					ArrayList<ImageData> datas = new ArrayList<ImageData>(count);
					datas.addAll(selection);

					// Posting to the page's own handler makes message 3 the step that delivers the
					// result and leaves the page.
					getHandler().obtainMessage(3, datas).sendToTarget();
				}
			});
		}
	}


	protected void showFolderMenu() {


		Context context = getContext();

		// Builds the folder popup: item 0 is every image, and items 1..n are the folders in
		// folderImages key order.
		PopupMenu popupMenu = new PopupMenu(context);

		PopupMenuItem menuItem = new PopupMenuItem(context);
		menuItem.setItemId(0);
		// The first title uses the photo-select string with the total count, for example "<title>
		// (120)", and the first image as its icon.
		menuItem.setTitle(context.getResources().getString(R.string.kt_photo_select) + " (" + allImages.size() + ")");

		if (allImages.size() > 0) {
			menuItem.setImagePath(allImages.get(0).path);
		}

		popupMenu.addItem(menuItem);

		int folderCount = folderImages.size();
		// Folder i gets id i+1, its name with its image count, and its first image as the
		// thumbnail.
		for (int i = 0; i < folderCount; i++) {
			PopupMenuItem imageItem = new PopupMenuItem(context);
			imageItem.setItemId(i + 1);
			imageItem.setTitle(folderNames.get(i) + " (" + folderImages.get(i).size() + ")");
			imageItem.setImagePath(folderImages.get(i).get(0).path);
			popupMenu.addItem(imageItem);
		}


		final PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
		MenuConfig config = new MenuConfig();
		config.itemSize = getContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
		config.iconBinder = new MenuConfig.ItemIconBinder() {

			@Override
			public void bindIcon(ImageView imageView, MenuItem item) {
				PopupMenuItem imageItem = (PopupMenuItem) item;
				ImageBinder binder = new ImageBinder(imageView, BitmapCacheManager.getThumbnailCache());
				binder.displayImage(imageItem.getImagePath(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, imageView, true);
			}
		};
		options.menuConfig = config;
		options.menu = popupMenu;


		options.anchorView = getTitleBar();
		// The currently shown entry is drawn as checked.
		options.checkedIndex = selectedMenuId;
		options.itemStyle = new ActionMenu.ActionMenuListener() {
			@Override
			public void onMenuOpened(ActionMenu menu) {
			}

			@Override
			public void onMenuItemClick(ActionMenu menu, MenuItem item) {
				// Tapping the entry already shown does nothing, so the grid is not rebuilt.
				if (selectedMenuId != item.getItemId()) {
					selectedMenuId = item.getItemId();
					options.checkedIndex = selectedMenuId;
					TextView titleView = (TextView) getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title);
					String menuTitle = (String) item.getTitle();
					// The title bar shows the item text up to the first " (", so "Camera (12)"
					// becomes "Camera".
					titleView.setText((String) menuTitle.subSequence(0, menuTitle.indexOf(" (")));
					onFolderSelected(selectedMenuId, (String) item.getTitle());
				}
			}
		};

		showPopupMenu(options);
	}
}
