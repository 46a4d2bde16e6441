/*
 * Lets a newly logged-in user fill in a nickname, gender, birthday and avatar, sends them with
 * AccountApi.modifyProfile, and finishes the login on success. The gender popup, the date selector
 * and the PhotoPicker page each report back later through a callback, and their results are kept
 * in mGender, mCalendar and mAvatarBitmap. The done handler reads those fields to build the
 * UserModel. The done button is enabled only while the nickname passes its validators, through a
 * ViewEnabler wired in onViewCreated. LoginSettings arrive in the "login_settings" entry of the
 * data map and are passed on unchanged to LoginManager.finishLogin.
 */
package com.elmetia.account.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.avatar.PhotoPicker;
import com.elmetia.condition.LengthValidator;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.Validators;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.ImageData;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.menu.ActionMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class CompleteProfilePage extends BasePage {

	/**
	 * 性别，1-男，2-女
	 */
	private int mGender = 0;

	/**
	 * Birthday picked in the date selector. It stays null until a date is picked, and then no
	 * birthday is sent.
	 */
	private Calendar mCalendar;

	/**
	 * Avatar bitmap returned by PhotoPicker. While it is null, no image bytes are uploaded. The
	 * reference is dropped in onDestroy.
	 */
	private Bitmap mAvatarBitmap;

	/**
	 * Stays null when the page is built without a data map.
	 */
	private LoginSettings mLoginSettings;
	/**
	 * Overlay over the avatar. It is made visible in onViewCreated and hidden once a photo has
	 * been picked.
	 */
	private ImageView mAvatarMask;

	public CompleteProfilePage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		if (data != null) {
			mLoginSettings = (LoginSettings) data.get("login_settings");
		}
	}

	/**
	 * Shows the given bitmap, or, when bitmap is null and resId is non-zero, the bitmap of that
	 * drawable resource. The image is rounded by BitmapUtil with a white border of 2. Passing null
	 * and 0 clears the image. The cast requires resId to be a BitmapDrawable.
	 */
	private void updateAvatar(Bitmap bitmap, int resId) {
		ImageView view = (ImageView) (this.getView().findViewById(R.id.lanvotec_complete_userprofile_avatar));
		if (bitmap == null && resId != 0) {
			bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(resId)).getBitmap();
		}
		if (bitmap != null) {
			bitmap = BitmapUtil.createRoundedBitmap(bitmap, 2, Color.WHITE);
		}
		view.setImageBitmap(bitmap);
	}

	/**
	 * Writes mCalendar into the birthday field using the localized year-month-day pattern from
	 * resources, and does nothing while no date is picked. This display format is separate from
	 * the fixed yyyyMMdd form sent to the server.
	 */
	private void updateCloseButton() {
		if (mCalendar != null) {
			TextView birthday = (TextView) getView().findViewById(R.id.lanvotec_complete_userprofile_birthday);
			SimpleDateFormat dateFormat = new SimpleDateFormat(this.getContext().getString(R.string.kt_time_format_year_month_day));
			birthday.setText(dateFormat.format(mCalendar.getTime()));
		}
	}

	/**
	 * Writes the label for mGender into the gender field. The value 0 (nothing chosen) leaves the
	 * text as it is.
	 */
	private void updateStatusBarMargin() {
		TextView view = (TextView) (getView().findViewById(R.id.lanvotec_complete_userprofile_gender));
		if (mGender == 1) {
			view.setText(R.string.kt_male);
		} else if (mGender == 2) {
			view.setText(R.string.kt_female);
		}

	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// The default icon is shown first, so the avatar is not blank before a photo is picked.
		updateAvatar(null, R.drawable.lanvotec_complete_userprofile_default_icon);
		// The done button stays disabled until the nickname is non-empty and 1 to 128 characters
		// long.
		ViewEnabler viewEnable = new ViewEnabler(view.findViewById(R.id.lanvotec_complete_userprofile_done));
		TextCondition rc = new TextCondition((TextView) (view.findViewById(R.id.lanvotec_complete_userprofile_nickname)));
		rc.addValidator(Validators.required());
		rc.addValidator(new LengthValidator(1, 128));
		viewEnable.addCondition(rc);
		mAvatarMask = (ImageView) getView().findViewById(R.id.lanvotec_complete_userprofile_avatar_mask);
		mAvatarMask.setVisibility(View.VISIBLE);

		TextView textView = (TextView) getView().findViewById(R.id.lanvotec_complete_userprofile_username);
		// The label is the username prefix string followed by the name of LoginManager's current
		// user, so a logged-in user is expected here.
		textView.setText((AppContext.getContext().getString(R.string.kt_field_username) + LoginManager.getLoginUser().username));
		// Applies the conditions once now, so the button starts out disabled for the empty
		// nickname.
		viewEnable.refresh();

		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_complete_userprofile_done) {

			TextView textView = (TextView) (getView().findViewById(R.id.lanvotec_complete_userprofile_nickname));
			String nickName = textView.getText().toString();

			// The server form differs from the display form: for example, 5 March 1990 becomes
			// 19900305.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

			UserModel userModel = new UserModel();
			// Gender goes out as 0 when the user never chose one.
			userModel.gender = mGender;
			userModel.nickname = nickName;
			if (mCalendar != null) {
				userModel.birthday = dateFormat.format(mCalendar.getTime());
			}
			byte[] imageBuff = null;
			if (mAvatarBitmap != null) {
				imageBuff = BitmapUtil.toByteArray(mAvatarBitmap);
			}

			this.hideLoading();
			// On success, LoginManager.finishLogin completes the login with the saved settings
			// before the page transition. On failure, the error is cast to KTError and its
			// description is shown as a toast.
			int request = AccountApi.modifyProfile(userModel, imageBuff, new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest req, boolean isOK, Object receipt, Object error) {
					cancelLoading();
					if (isOK) {
						LoginManager.finishLogin(getContext(), mLoginSettings, CompleteProfilePage.this);
						transitionToPage(getContext(), null, null);
					} else {
						Analytics.showToast(((KTError) error).description);
					}
				}
			});
			addRequestTag(request);

		} else if (id == R.id.lanvotec_complete_userprofile_gender) {
			PopupMenuHelper.PopupMenuOptions pm = new PopupMenuHelper.PopupMenuOptions();
			pm.menuResId = R.menu.lanvotec_menu_gender;
			pm.anchorView = v;
			pm.itemStyle = new ActionMenu.ActionMenuListener() {

				@Override
				public void onMenuOpened(ActionMenu menu) {
				}

				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem item) {
					int id = item.getItemId();
					// Any item other than the male entry counts as female, which gives 2.
					mGender = (id == R.id.lanvotec_menuitem_gender_male ? 1 : 2);
					updateStatusBarMargin();
				}
			};
			this.showPopupMenu(pm);
		} else if (id == R.id.lanvotec_complete_userprofile_avatar) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			// The handler runs on the main looper, so the PhotoPicker result, an ArrayList of
			// ImageData in msg.obj, updates views on the UI thread. Only the first image is used.
			// A null list leaves the current avatar and mask unchanged.
			Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					@SuppressWarnings("unchecked")
					ArrayList<ImageData> images = (ArrayList<ImageData>) msg.obj;
					if (images != null) {
						mAvatarBitmap = images.get(0).bitmap;
						updateAvatar(images.get(0).bitmap, 0);
						// The mask is hidden once a picked photo is on screen.
						mAvatarMask.setVisibility(View.GONE);
					}

					return false;
				}
			});
			extras.put("photoRequestListener", mHandler);

			Intent intent = new Intent();
			intent.putExtra("need_crop", true);

			pushPage(new PhotoPicker(AppContext.getContext(), intent, extras));
		} else if (id == R.id.lanvotec_complete_userprofile_birthday) {
			// The date selector delivers the chosen Calendar in msg.obj. Each pick overwrites
			// mCalendar and refreshes the label.
			Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					mCalendar = (Calendar) msg.obj;
					updateCloseButton();
					return false;
				}
			});
			PageUtils.showDateSelector(getContext(), v, handler);
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_complete_user_profile;
		config.pageName = "complete_profile";
		config.trackPageView = true;
		// The username and avatar_mask ids have no branch in onClickedView.
		config.clickableIds = new int[] { R.id.lanvotec_complete_userprofile_done, R.id.lanvotec_complete_userprofile_gender, R.id.lanvotec_complete_userprofile_avatar,
				R.id.lanvotec_complete_userprofile_username, R.id.lanvotec_complete_userprofile_avatar_mask, R.id.lanvotec_complete_userprofile_birthday };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions settings = new TitleBarFactory.TitleBarOptions();
		settings.title = context.getString(R.string.kt_complete_user_profile);
		return TitleBarFactory.createTitleBar(context, this, settings);
	}

	@Override
	public void onDestroy(Context context) {
		// Drops the reference to the picked bitmap before the base teardown.
		mAvatarBitmap = null;
		super.onDestroy(context);
	}
}
