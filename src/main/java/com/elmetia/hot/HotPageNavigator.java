/*
 * Opens HotPage when this controller starts, putting the start string in the intent as
 * "pageSource" and passing no extra map; the ExpressionPanel goes only to the base controller.
 */
package com.elmetia.hot;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifecycleController;
import com.elmetia.widget.ExpressionPanel;

public class HotPageNavigator extends LifecycleController {

    public HotPageNavigator(ExpressionPanel expressionPanel) {
        super(expressionPanel);
    }

    @Override
    protected void onStart(String startIntent) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", startIntent);
        show(new HotPage(AppContext.getContext(), intent, null), null, null);
    }
}
