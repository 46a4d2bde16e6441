/*
 * Shows a list of images and promotion units one per page in a pager, optionally lets the user
 * pick images up to a limit, and saves network images to external storage. The constructor reads
 * the item list and the prior selection from the parent map and reads the flags from the intent.
 * onViewCreated then binds the views, wires the title and checkbox listeners, and installs the
 * pager adapter, in that order, because the later steps use the views the first step finds. Each
 * image is decoded on a background executor or fetched through the large bitmap cache, then handed
 * to the main thread, where a released page is ignored.
 */
package com.elmetia.core.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.ImageData;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.PagerAdapter;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.YoMoveImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 图片预览页
 * 
 */
public class ImagePreviewScreen extends BasePage {
	
	/** 页面出现的配置数据 */
	private List<Object> imageItems;
	/**
	 * Index of the first page to show; negative intent values are clamped to 0. Only the initial
	 * title and checkbox state read it, because swipes never update it.
	 */
	private int currentPosition;

	/** 是否只是预览 ,还是用来选择的*/
	private boolean previewOnly;
	/** 是否显示下载按钮 */
	private boolean showDownload;
	/** 标示被选中图片路径的数组 */
	private ArrayList<ImageData> selectedImages;
	/** 已经下载过的图片路径的Hashmap */
	HashMap<Integer, String> downloadedPaths;
	/** 能最大选取的张数 */
	private int maxSelectCount;
	/** 默认最大值 */
	private int defaultMaxCount = ImageConfig.maxImageCount;
	
	/** UIs */
	private ViewPager pager;
	/**
	 * The left button posts the back notification and the right posts the confirm notification;
	 * the right one is hidden in preview-only mode.
	 */
	private ImageView leftButton, rightButton;
	/**
	 * Visible only when showDownload is set and the current page has an entry in downloadedPaths.
	 */
	private ImageView downloadButton;
	private ImageView checkBox;
	private TextView titleView;
	private TextView countView;
	private FrameLayout titleLayout;
	private FrameLayout bottomLayout;
	/** 是否开启广告 */
	private boolean promoteEnabled;
	
	/**
	 * presentingParent must hold the item list under "image_urls". The prior selection is added
	 * into a new list, so later toggles don't add to or remove from the caller's list.
	 */
	public ImagePreviewScreen(Context context, Intent intent, HashMap<String, Object> presentingParent) {
		super(context, intent, presentingParent);
		// Items may be ImageData or KTPromoteUnit; getCount, the title and every position lookup
		// read this list.
		imageItems = (List<Object>)presentingParent.get("image_urls");
		currentPosition = intent.getIntExtra("image_postion", 0);
		if (currentPosition < 0) {
			currentPosition = 0;
		}
		previewOnly = intent.getBooleanExtra("image_isPreview", true);
		showDownload = intent.getBooleanExtra("is_show_download", true);
		// Falls back to ImageConfig.maxImageCount; the checkbox compares it with the selection
		// size before adding.
		maxSelectCount = intent.getIntExtra("image_select_max_count", defaultMaxCount);
		
		List<ImageData> selectUrls = (List<ImageData>)presentingParent.get("selected_image_urls");
		selectedImages = new ArrayList<ImageData>();
		if (selectUrls != null) {
			selectedImages.addAll(selectUrls);
		}
		
		downloadedPaths = new HashMap<Integer, String>();
		
		promoteEnabled = intent.getBooleanExtra("promote_enabled", false);
	}

	/**
	 * 保存图片到本地
	 */
	private String saveImage(byte[] data) {
		// The target folder is external storage plus a save subfolder named after the package name
		// from showAddButton. The file name is the prefix plus the current time as formatted by
		// DateFormatter. The result is null when there is no external storage directory.
		File sdcard = Environment.getExternalStorageDirectory();
		String path = null;
		// 保存到本地
		if (sdcard != null) {
			long dateTaken = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dateTaken);
			String prefix = "elmetia_img_";
			path = this.writeImageFile(data,
					sdcard + "/elmetia/save/" + this.showAddButton() + "/",
					prefix
							+ DateFormatter
									.format(
											getContext(),
											cal.getTime()) + ".jpg");

		}
		return path;
	}

	/**
	 * Creates the directory if needed, writes the bytes, then broadcasts a media-scanner request
	 * for the new file. Returns the directory path on success and null if any step throws; both
	 * streams are closed in finally either way.
	 */
	private String writeImageFile(byte[] data, String dirname, String filename) {
		FileOutputStream fout = null;
		BufferedOutputStream bos = null;

		String filepath = null;
		try {
			// write the bytes in file
			File directory = new File(dirname);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			filepath = dirname + filename;
			File file = new File(filepath);

			fout = new FileOutputStream(file);
			bos = new BufferedOutputStream(fout);
			bos.write(data);

			// notify the media scanner

			AppContext
					.getContext()
					.sendBroadcast(
							new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.parse("file://" + filepath)));

		} catch (Exception e) {
			e.printStackTrace();
			// Nulling dirname is how the failure reaches the caller, which then shows the failure
			// toast.
			dirname = null;
		} finally {
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return dirname;
	}
	
	/**
	 * Picks one source by priority: local file path, then URL, then raw bytes. An item with none
	 * of these stays blank. Each branch shows the progress view first and hides it in its callback
	 * through getNavigator.
	 */
	private void loadPreviewImage(final YoMoveImage moveImage, final ImageData image, final int position) {
		final byte[] data = image.data;
		final String filePath = image.path;
		final String url = image.url;
		// clear the previous image
		moveImage.setImageBitmap(null);
		
		if (!TextUtils.isEmpty(filePath)) {
			this.flushPendingNotifications();
			BitmapUtil.getExecutor().execute(new Runnable() {
				
				@TargetApi(3)
				public void run() {
					// Decodes scaled to fit 1440x1440 off the main thread. The Handler on the main
					// looper delivers the result so that view changes happen on the UI thread.
					final Bitmap bmp = BitmapUtil.decodeFile(filePath, 1440, 1440);
					Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						
						public boolean handleMessage(Message msg) {
							// The page may have been released while decoding; returning here
							// leaves its views untouched.
							if (isReleased())
								return false;
							ImagePreviewScreen.this.getNavigator();
							Bitmap bmp = (Bitmap)msg.obj;
							if (bmp == null) {
								Drawable d = ImagePreviewScreen.this.getContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_album);
								moveImage.setImageDrawable(d);
							} else {
								KTLog.debug("ScreenshotPreview", "Preview screenshot,size=" + bmp.getWidth() + "x" + bmp.getHeight());
								moveImage.setImageBitmap(bmp);
							}
							moveImage.setImageReady(true);
							return false;
						}
					});
					h.obtainMessage(0, bmp).sendToTarget();
				}
			});
		} else if (!TextUtils.isEmpty(url)) {
			this.flushPendingNotifications();
			// Requests a 720x1280 thumbnail. This derived URL, not the original, is stored per
			// position so the download button can reload the same cache entry.
			final String path = Tools.getThumbnailUrl(url, 720, 1280);
			BitmapCacheManager.getLargeCache().load(path, new ImageLoadListener() {
				
				@Override
				public void onLoadStarted(String url) {
				}
				
				@Override
				public void onLoadFinished(String url, final Bitmap bitmap) {
					if (isReleased())
						return;
					if (bitmap != null) {
						ImagePreviewScreen.this.getNavigator();
						moveImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						// Stored before the visibility check, so that when the finished page is
						// the current one the download button appears at once.
						downloadedPaths.put(position, path);
						moveImage.setImageBitmap(bitmap);
						moveImage.setImageReady(true);
						//检测图片有没有加载过
						if(!TextUtils.isEmpty(downloadedPaths.get(pager.getCurrentItem()))){
							if (!TextUtils.isEmpty(image.url) && image.url.startsWith("http")
									&& showDownload)
								downloadButton.setVisibility(View.VISIBLE);
							else
								downloadButton.setVisibility(View.GONE);
						}
					} else {
						Analytics
								.showToast(R.string.kt_request_img_failed);
					}
				}
			});
		} else if (data != null) {
			this.flushPendingNotifications();
			BitmapUtil.getExecutor().execute(new Runnable() {
				
				@TargetApi(3)
				public void run() {
					// Decodes the in-memory bytes at full size; unlike the file branch, no size
					// limit is applied.
					final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					
					Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						
						public boolean handleMessage(Message msg) {
							if (isReleased())
								return false;
							ImagePreviewScreen.this.getNavigator();
							Bitmap bmp = (Bitmap)msg.obj;
							// As in the file branch, a failed decode gives a null bitmap and the
							// default icon is shown instead.
							if (bmp == null) {
								moveImage.setImageDrawable(ImagePreviewScreen.this.getContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_album));
								moveImage.setImageReady(true);
								return false;
							}
							KTLog.debug("ScreenshotPreview", "Preview screenshot,size=" + bmp.getWidth() + "x" + bmp.getHeight());
							
							moveImage.setImageBitmap(bmp);
							moveImage.setImageReady(true);
							return false;
						}
					});
					h.obtainMessage(0, bmp).sendToTarget();
				}
			});
		}
	}

	private void bindViews(View v) {
		// Must run before updateCloseButton and updateStatusBarMargin, which use these fields.
		// Preview-only mode hides the confirm button, the count and the bottom bar with the
		// checkbox.
		pager = (ViewPager) v.findViewById(R.id.lanvotec_more_imagepreview_viewpager);

		leftButton = (ImageView) v.findViewById(R.id.lanvotec_more_imagepreview_title_left_imageview);
		rightButton = (ImageView) v.findViewById(R.id.lanvotec_more_imagepreview_title_right_imageview);
		downloadButton = (ImageView) v.findViewById(R.id.lanvotec_more_imagepreview_title_right_download);
		checkBox = (ImageView) v.findViewById(R.id.lanvotec_more_imagepreview_bottom_right_checkbox);

		titleView = (TextView) v.findViewById(R.id.lanvotec_more_imagepreview_title_textview);
		countView = (TextView) v.findViewById(R.id.lanvotec_more_imagepreview_title_right_textview);
		
		titleLayout = (FrameLayout) v.findViewById(R.id.lanvotec_more_imagepreview_title_layout);
		bottomLayout = (FrameLayout) v.findViewById(R.id.lanvotec_more_imagepreview_bottom_layout);
		
		if (!showDownload) {
			downloadButton.setVisibility(View.GONE);
		}
		
		if (previewOnly) {
			rightButton.setVisibility(View.GONE);
			countView.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the selected count, the checkbox state and a 1-based "n/total" title from
	 * currentPosition, then attaches the click handlers; for example, index 2 of 5 items shows
	 * "3/5".
	 */
	private void updateCloseButton() {
		countView.setText(selectedImages.size() + "");
		boolean contain = selectedImages.contains(imageItems.get(currentPosition));
		checkBox.setSelected(contain);
		titleView.setText((currentPosition + 1) + "/" + imageItems.size());

		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Back and confirm both post the same selection list object; receivers tell them
				// apart by the notification name.
				Notification n = new Notification("kt_more_image_selected_back");
				n.obj = selectedImages;
				NotificationCenter.post(n);
				if (!isReleased())
					ImagePreviewScreen.this.getDefaultNavigator().popPage(ImagePreviewScreen.this.getContext());
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Notification n = new Notification("kt_more_image_selected_ok");
				n.obj = selectedImages;
				NotificationCenter.post(n);
				if (!isReleased()) {
					ImagePreviewScreen.this.getDefaultNavigator().popPage(ImagePreviewScreen.this.getContext());
				}
			}

		});
		checkBox.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Reads the pager's current page, because currentPosition stays at the initial
				// index.
				int position = pager.getCurrentItem();
				// Promotion pages cannot be selected.
				if (!(imageItems.get(position) instanceof ImageData)) {
					return;
				}
				boolean contain = selectedImages
						.contains(imageItems.get(position));

				// The checkbox's own state decides the action: unchecked adds and checked removes.
				// Adding is refused with a toast once the list has maxSelectCount items; with a
				// limit of 9 and 9 selected, the tap only shows the message.
				if (!checkBox.isSelected()) {
					if (!contain) {
						if (maxSelectCount <= selectedImages.size()) {
							String text = AppContext.getContext().getString(
									R.string.kt_max_of_photos); 
							Analytics.showToast(Analytics.format(text, new Object[]{maxSelectCount}));
							checkBox.setSelected(false);
							return;
						} else {
							selectedImages.add((ImageData) imageItems
									.get(position));
							checkBox.setSelected(true);
						}
					}
				} else {
					if (contain) {
						selectedImages.remove(imageItems.get(position));
					}
					checkBox.setSelected(false);
				}
				// Refreshed after every toggle so the title count matches the list.
				countView.setText(selectedImages.size() + "");
			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Reloads the current page's stored thumbnail URL through the large cache. The
				// encoding and file write then run on the executor, off the main thread.
				final String path = downloadedPaths.get(pager
						.getCurrentItem());
				BitmapCacheManager.getLargeCache().load(path,
						new ImageLoadListener() {

							@Override
							public void onLoadStarted(String url) {
							}

							@Override
							public void onLoadFinished(String url, final Bitmap bitmap) {
								if (isReleased())
									return;
								if(bitmap != null){
									BitmapUtil.getExecutor().execute(new Runnable() {

										public void run() {
											// Saving needs mounted external storage; otherwise
											// only a toast is shown.
											if (Environment.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												String fileName = saveImage(BitmapUtil
														.toByteArray(bitmap));
												if (fileName != null) {
													Analytics.showToast(Analytics.format(AppContext.getContext().getString(R.string.kt_saved), new Object[]{fileName}));

												} else {
													Analytics.showToast(AppContext.getContext().getResources()
															.getString(R.string.kt_update_failed));

												}
											} else {
												Analytics
														.showToast(R.string.kt_sdcard_unavailable);
											}
										}
									});
								}
							}
						});
			}
		});
	}
	
	/**
	 * Installs a fresh adapter and page-change listener, then moves to the starting page.
	 */
	private void updateStatusBarMargin() {
		pager.setAdapter(new ImagePagerAdapter());
		// The listeners are cleared after setting the adapter and before restoring the position.
		pager.clearOnPageChangeListeners();
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// The title is 1-based; page index 0 of 4 items shows "1/4".
				titleView.setText((pager.getCurrentItem() + 1) + "/"
						+ imageItems.size());
				boolean contain = selectedImages.contains(imageItems
						.get(position));
				checkBox.setSelected(contain);
				// The download button follows whether this page's image has finished loading from
				// a URL.
				if (!TextUtils.isEmpty(downloadedPaths.get(pager
						.getCurrentItem()))) {
					if (showDownload) {
						downloadButton.setVisibility(View.VISIBLE);
					}
				} else {
					downloadButton.setVisibility(View.GONE);
				}
				//汇报一个进入广告页的动作
				if(imageItems.get(position) instanceof KTPromoteUnit){
					KTPromoteUnit unit = (KTPromoteUnit) imageItems.get(position);
					unit.reportAnalytics();
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});
		// Set after the adapter is installed, so the index is checked against the new item count.
		pager.setCurrentItem(currentPosition);
		pager.getAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected void onViewCreated(Context c, View contentView) {
		// Views are bound first, because both later steps use the fields they fill.
		super.onViewCreated(c, contentView);
		this.bindViews(contentView);
		this.updateCloseButton();
		this.updateStatusBarMargin();
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		// Gives the base page the layout to inflate and the name under which page views are
		// tracked.
		config.layoutRes = R.layout.lanvotec_more_imagepreview_layout;
		config.pageName = "image_preview";
		config.trackPageView = true;
	}
	
	/**
	 * 释放内存，尽快回收
	 */
	@Override
	public void onDestroy(Context context) {
		// Clears and drops the shared collections so the page's data can be collected.
		downloadedPaths.clear();
		downloadedPaths = null;
		imageItems = null;
		currentPosition = 0;
		selectedImages = null;
		super.onDestroy(context);
	}
	
	@Override
	public void onBackPressed(Context context) {
		// Posts the same back notification as the left title button before popping the page.
		Notification n = new Notification("kt_more_image_selected_back");
		n.obj = selectedImages;
		NotificationCenter.post(n);
		if (!isReleased()) {
			ImagePreviewScreen.this.getDefaultNavigator().popPage(ImagePreviewScreen.this.getContext());
			super.onBackPressed(context);
		}
	}
	
	/**
	 * Creates one view per item and keeps it per position in views so destroyItem can remove it.
	 * Items that are neither ImageData nor KTPromoteUnit get no view.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		HashMap<Integer, View> views;
		LayoutInflater inflater;

		public ImagePagerAdapter() {
			Activity context = (Activity) AppContext.getContext();
			LayoutInflater layoutInflater = context.getLayoutInflater();
			inflater = LayoutInflater.from(AppContext.getContext());
			views = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return imageItems.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = null;
			Object item = imageItems.get(position);
			if (item instanceof ImageData) {
				view = inflater.inflate(R.layout.lanvotec_adapter_item_more_image_preview, null);
				YoMoveImage mImage = (YoMoveImage) view
						.findViewById(R.id.lanvotec_more_imageview);
				// Zoom is off on every image page.
				mImage.zoomEnabled = false;
				loadPreviewImage(mImage, (ImageData) item, position);
				((ViewPager) container).addView(view);
				views.put(position, view);
				mImage.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Tapping an image toggles the bars: visible bars are hidden, hidden ones
						// are shown. The bottom bar returns only when selection is enabled.
						boolean hide = titleLayout.getVisibility() == View.VISIBLE ? true
								: false;
						Animation animation;
						if (hide) {
							animation = AnimationUtils.loadAnimation(
									AppContext.getContext(),
									R.anim.lanvotec_preview_title_to_show);
							titleLayout.startAnimation(animation);
							titleLayout.setVisibility(View.GONE);
							bottomLayout.setVisibility(View.GONE);
						} else {
							animation = AnimationUtils.loadAnimation(
									AppContext.getContext(),
									R.anim.lanvotec_preview_title_to_close);
							titleLayout.startAnimation(animation);
							titleLayout.setVisibility(View.VISIBLE);
							if (!previewOnly) {
								bottomLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			} else if(item instanceof KTPromoteUnit){
				view = ((KTPromoteUnit) item).createView(getContext(), null);
				// A promotion view may still belong to an earlier parent. Clearing that parent
				// lets the pager add it, since Android rejects adding a view that already has a
				// parent.
				final ViewGroup parent = (ViewGroup) view.getParent();
				if(parent != null){
					parent.removeAllViews();
				}
				((ViewPager) container).addView(view);
				views.put(position, view);
			}
			return view;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
			views.remove(position);
			// Dropping the stored path hides the download option for this position until the page
			// loads again.
			downloadedPaths.remove(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (object instanceof ImageData) {
				return view == object;
			}
			else if(object instanceof KTPromoteUnit){
				return view == object;
			}
			return view == object;
		}
	}

	private void flushPendingNotifications() {
		// Shows the progress indicator. getView must already exist, so loads can only start after
		// the view is created.
		getView().findViewById(R.id.kt_progress).setVisibility(View.VISIBLE);
	}

	private void getNavigator() {
		// Hides the progress indicator; every successful load callback calls it.
		getView().findViewById(R.id.kt_progress).setVisibility(View.GONE);
	}

	/**
	 * 获取应用包名
	 */
	private String showAddButton() {
		// Returns the app's package name, used as the save folder name, or null if the package
		// lookup throws.
		Context context = AppContext.getContext();
		String packageName = null;
		try {
			packageName = context.getPackageName();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packageName,
					0);
			String version = info.versionName;
			int versionCode = info.versionCode;
		} catch (Exception exception) {
			packageName = null;
		}
		return packageName;
	}
}
