/*
 * Page controller that, when started, shows an InboxPage built from the application context, and
 * on pause marks the "action-open-msgbox" overlay action handled before running the base pause.
 */
package com.elmetia.inbox;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifecycleController;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.widget.ExpressionPanel;

public class MsgBoxPage extends LifecycleController {

	public MsgBoxPage(ExpressionPanel ctx) {
		super(ctx);
	}

	@Override
	public void onPause() {
		OverlayController.markActionHandled("action-open-msgbox");
		super.onPause();
	}

	@Override
	protected void onStart(String source) {
		Intent args = new Intent();
		args.putExtra("pageSource", source);
		this.show(new InboxPage(AppContext.getContext(), null, null), null, null);
	}
}
