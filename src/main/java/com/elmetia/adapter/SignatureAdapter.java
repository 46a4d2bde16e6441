/*
 * Shows one signature style choice in a picker row. getView inflates a fresh layout on every call,
 * builds the holder and binds it. onAction only flips the selected flag; bindData reads that flag
 * to show the check mark and pick the frame background, so a change appears on the next getView.
 * release ends the wrapped SignatureManager before the base cleanup runs.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.video.ui.SignatureHelper;
import com.elmetia.video.ui.SignatureManager;
import com.elmetia.widget.KTMaskableImageView;

public class SignatureAdapter extends ListItem {
	private boolean selected = false;
	/**
	 * This is the caller's context, used only for binding the avatar; inflation uses the app
	 * context instead.
	 */
	private Context context;

	public SignatureAdapter(ActionListener listener, SignatureManager model, Context context) {
		this.layoutId = R.layout.kt_video_signature_category_layout;
		setActionListener(listener);
		this.data = model;
		this.context = context;
	}

	@Override
	public View getView(View convertView, boolean sync) {
		// convertView is ignored, so every call costs a full inflate and view lookup.
		View view = LayoutInflater.from(AppContext.getContext()).inflate(layoutId, null);
		Holder holder = createHolder(view);
		bindData(holder, sync);
		bindListeners(holder);
		this.dirty = true;
		return view;
	}
	@Override
	public void onAction(int type, int subtype, Object obj) {
	    switch(type){
	    case 1:
	        selected = false;
	        break;
	    case 2:
	        selected = true;
	        break;
	    default:
	        break;
	    }
	}

	@Override
	protected void bindData(Object viewHolder, boolean sync) {
	    Holder holder = (Holder)viewHolder;
	    SignatureManager model = (SignatureManager) data;
	    // The signature preview is drawn only when the manager has a view and its config is not
	    // named "default". Otherwise the plain title is shown.
	    if(model.getView() != null && !model.getConfigName().equals("default")){
	        holder.signatureLayout.setVisibility(View.VISIBLE);
	        holder.title.setVisibility(View.GONE);
	        holder.nicknameBg.setImageBitmap(model.getNicknameBackgroundBitmap());
	        holder.avatarFg.setImageBitmap(model.getPortraitBeforeBitmap());
            UserModel loginUser = LoginManager.getLoginUser();
            // The avatar comes from the logged-in user and is masked by the manager's portrait
            // mask bitmap, with the portrait foreground bitmap layered above it.
            SignatureHelper.bindAvatar(context, loginUser, holder.avatar, model.getPortraitMaskBitmap());
	    }else{
	        holder.signatureLayout.setVisibility(View.GONE);
	        holder.title.setVisibility(View.VISIBLE);
	    }
	    holder.check.setSelected(selected);
	    if(selected){
	        holder.check.setVisibility(View.VISIBLE);
	        holder.modelLayout.setBackgroundResource(R.drawable.kt_video_background_corners_rect);
	    }else{
	        holder.check.setVisibility(View.GONE);
	        holder.modelLayout.setBackgroundResource(R.drawable.kt_video_top_signature_background);
	    }
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return createHolder(convertView);
	}

	@Override
	protected void bindListeners(Object viewHolder) {
	}

	protected Holder createHolder(View view) {
		Holder h = new Holder();
		h.modelLayout = view.findViewById(R.id.kt_video_siginature_model_layout);
		h.signatureLayout = (ViewGroup) view.findViewById(R.id.kt_create_topic_video_signature_layout);
		h.nicknameBg = (ImageView) view.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
		h.avatar = (KTMaskableImageView) view.findViewById(R.id.kt_create_topic_video_signature_avatar);
        h.avatarFg = (ImageView) view.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
		h.title = (TextView) view.findViewById(R.id.kt_create_topic_video_signature_title);
		h.check = (ImageView) view.findViewById(R.id.kt_video_signature_check);
		return h;
	}
	 @Override
	 public void release(){
	     if(data != null){
	         SignatureManager model = (SignatureManager) data;
	         // The manager is ended with true while data is still set, before the base release.
	         model.end(true);
	     }
	     super.release();
	    }
	static class Holder{
		View modelLayout;
		ViewGroup signatureLayout;
		ImageView nicknameBg;
		KTMaskableImageView avatar;
		ImageView avatarFg;
		TextView title;
		ImageView check;
	}
}
