/*
 * Horizontally scrolling tab strip built from an Adapter. Each adapter view becomes a tab in one
 * horizontal LinearLayout, and a single index is tracked as selected. Tab clicks and setSelection
 * both go through changeTabSelection, which marks the selected tab and its direct children and
 * notifies the AdapterView-style listeners with a null parent. With autoFit on, the tabs share the
 * measured width equally.
 */
package com.elmetia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class KTTabView extends HorizontalScrollView{
	private LinearLayout layout; 	private Adapter adapter;
	/**
	 * -1 means no tab is selected. The value is kept across setAdapter, and refresh reapplies it
	 * to the new tabs.
	 */
	private int selection = -1;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	private AdapterView.OnItemClickListener onItemClickListener;
	private boolean autoFit;
	
	public KTTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setHorizontalScrollBarEnabled(false);
	}
	
	private void tabSelectionRefresh(){
		if (layout != null){
			int count = layout.getChildCount();
            for(int i=0;i<count;i++) {
                View view = layout.getChildAt(i);
                boolean sel = (i == selection);
                view.setSelected(sel);
                // Only the tab and its direct children get the state, not deeper descendants.
                if (view instanceof ViewGroup){
                    ViewGroup vg = (ViewGroup)view;
                    int c = vg.getChildCount();
                    for(int n=0;n<c;n++){
                        View v = vg.getChildAt(n);
                        v.setSelected(sel);
                    }
                }
            }

		}
	}
	
	private void changeTabSelection(int position, boolean clicked) {
		// Moving to a new position fires only onItemSelected. Clicking the already selected tab
		// fires onItemClick instead, and setSelection on the current position fires nothing. With
		// a listener set, position must name an existing tab, since that view's id is passed
		// along.
		if(selection != position){
			selection = position;
			this.tabSelectionRefresh();
			if(onItemSelectedListener != null){
				View view = layout.getChildAt(position);
				onItemSelectedListener.onItemSelected(null, view, position, view.getId());
			}
		}else{
			if(clicked && onItemClickListener != null){
				View view = layout.getChildAt(position);
				onItemClickListener.onItemClick(null, view, position , view.getId());
			}
		}
	}
	
	private void refresh(){
		if(adapter != null){
			// The inner LinearLayout is created once and reused; later adapters only replace its
			// children.
			if(layout == null){
				layout = new LinearLayout(this.getContext());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				this.addView(layout);
			}
			
			layout.removeAllViews();
			
			int count = adapter.getCount();
			for(int i=0; i<count; i++){
				final int n = i;
				// No convertView is passed, so the adapter builds a fresh view for every tab on
				// each refresh.
				View view = adapter.getView(i, null, layout);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						KTTabView.this.changeTabSelection(n, true);
					}
				});
				layout.addView(view);
			}
			this.tabSelectionRefresh();
		}else{
			if(layout != null){
				layout.removeAllViews();
			}
		}
		this.requestLayout();
	}
	
	public Adapter getAdapter() {
		return adapter;
	}

	public int getSelection() {
		return selection;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(this.layout != null && autoFit){
			int count = layout.getChildCount();
			if(count > 0){
				// Example: a measured width of 362 with 4 tabs gives each tab 90 pixels and leaves
				// 2 unused. The widths are written after super.onMeasure has measured the tabs, so
				// they take effect in a later measure pass.
				int w = this.getMeasuredWidth();
				w = w/count;
				for(int i=0; i<count; i++){
					View view = this.layout.getChildAt(i);
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.width = w;
				}
			}
		}
	}
	
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		this.refresh();
	}

	/**
	 * Requests no layout; the change applies at the next measure.
	 */
	public void setAutoFit(boolean autoFit){
		this.autoFit = autoFit;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		onItemClickListener = l;
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		onItemSelectedListener = l;
	}

	public void setSelection(int position) {
		this.changeTabSelection(position, false);
	}
}
