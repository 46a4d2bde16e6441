/*
 * A lifecycle controller tied to an ExpressionPanel that, when started, shows a TopicTabPage whose
 * intent carries the caller's source as the "pageSource" extra.
 */
package com.elmetia.topic;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifecycleController;
import com.elmetia.widget.ExpressionPanel;

public class PageLauncher extends LifecycleController {

    public PageLauncher(ExpressionPanel expressionPanel) {
        super(expressionPanel);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStart(String source) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", source);
        // The page is built on the shared app context with no data map.
        TopicTabPage page= new TopicTabPage(AppContext.getContext(), intent, null);
        show(page, null, null);
    }
}
