/*
 * Arranges child views in rows that wrap from left to right. Each child takes a fixed gap of
 * spacing pixels before it, plus its own margins. onMeasure measures every child and adds up row
 * widths and heights to size the layout. onLayout then splits the measured children into rows
 * again against the actual width and positions them. setData fills the layout with inflated text
 * items, and setSelectIndex and the click listener both work on the itemViews list that holds
 * those items.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class KTLineWrapLayout extends ViewGroup {
    /**
     * Index in itemViews of the item shown selected; setData compares it with each new item's
     * position counted over all calls.
     */
    private int selectedIndex = 0;
    private int spacing = 10;
    /**
     * Rows of children and their heights, rebuilt from scratch on every onLayout; lineHeights
     * entry i is the height of row i in lines.
     */
    private List<List<View>> lines = new ArrayList<>();
    private List<Integer> lineHeights = new ArrayList<Integer>();
    private List<TextView> itemViews = new ArrayList<TextView>();
    public KTLineWrapLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Items added by setData are inflated with no parent, so they get these defaults when added,
     * which lets onMeasure and onLayout cast their params to MarginLayoutParams.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed,int l, int t, int r, int b) {
        lines.clear();
        lineHeights.clear();
        int totalWidth = getWidth();
        int lineWidth = 0;
        int lineHeight =0;
        List<View> lineViews = new ArrayList<>();
        int cCount = getChildCount();
        for(int i=0;i<cCount; i++){
            View childView = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
            int cWith = childView.getMeasuredWidth();
            int cHeight = childView.getMeasuredHeight();
            // The child's whole footprint is added before the test, so it wraps as soon as it
            // would overflow. If the first child alone is wider than the layout, an empty row of
            // height 0 is recorded first and the child starts the second row.
            lineWidth += spacing+cWith+lp.leftMargin+lp.rightMargin;
            if(lineWidth<= totalWidth){
                lineHeight = Math.max(lineHeight, spacing+cHeight+lp.topMargin+lp.bottomMargin);
                lineViews.add(childView);
            }else{
                lineHeights.add(lineHeight);//记录当前行的高度
                lines.add(lineViews);//记录当前行的views
                lineViews = new ArrayList<>();
                lineWidth = spacing+cWith+lp.leftMargin+lp.rightMargin;//重置行宽
                lineHeight = spacing+cHeight+lp.topMargin+lp.bottomMargin;//重置行高
                lineViews.add(childView);
            }
        }
        //记录最后一行
        lineHeights.add(lineHeight);
        lines.add(lineViews);

        int left=0;
        int top =0;
        // With no children one empty row is recorded and nothing is placed.
        int lineNum = lines.size();
        for(int i=0; i<lineNum;i++){
            lineViews = lines.get(i);
            lineHeight = lineHeights.get(i);
            for(int j=0; j<lineViews.size();j++){
                View childview = lineViews.get(j);
                MarginLayoutParams lp = (MarginLayoutParams) childview.getLayoutParams();

                //计算childview的left,top,right,bottom
                int lc = left+lp.leftMargin+spacing;
                // Children sit spacing plus their top margin below the row's top, and rows advance
                // by their tallest footprint, so shorter children stay at the top of their row.
                int tc = top +lp.topMargin+spacing;
                int rc = lc+childview.getMeasuredWidth();
                int bc = tc+childview.getMeasuredHeight();
                childview.layout(lc,tc,rc,bc);
                // Advances by the same footprint used for wrapping above, so placement matches the
                // row split.
                left += childview.getMeasuredWidth()+lp.rightMargin+lp.leftMargin+spacing;
            }
            left =0;
            top += lineHeight;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int sizewidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeheight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWith = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        //计算所有childview的宽和高
        int width = 0;
        int height = 0;
        //记录每一行的宽和高
        int lineWidth = 0;
        int lineHeight=0;

        int cCount = getChildCount();

        for(int i=0;i<cCount;i++){
            //测量childview的宽和高
            View childView = getChildAt(i);
            measureChild(childView,widthMeasureSpec,heightMeasureSpec);
            //得到lp
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
            //childview占的宽和高
            int cWith = childView.getMeasuredWidth()+ spacing+lp.leftMargin+lp.rightMargin;
            int cHeight = childView.getMeasuredHeight()+spacing+lp.topMargin+lp.bottomMargin;

            // Example with spacing 10, no margins, width 300 and 100×40 children: each takes
            // 110×50, two fit in a row (220), the third makes 330 and wraps, so three children
            // measure 220 wide and 100 high.
            if(lineWidth+cWith<=sizewidth){
                lineWidth+=cWith;
                lineHeight = Math.max(lineHeight,cHeight);
            }else{
                width = Math.max(lineWidth,width);
                lineWidth = cWith;//开始一个新行，记录宽
                height +=lineHeight;//记录行高
                lineHeight = cHeight;

            }
            // The last row gets no wrap after it, so its height is added when the last child is
            // reached.
            if(i == cCount-1){
                height+=lineHeight;
            }
        }
        width = Math.max(width,lineWidth);
        height = Math.max(height,lineHeight);

        // An EXACTLY spec wins; any other mode uses the computed content size as is, which is 0 by
        // 0 with no children.
        setMeasuredDimension(modeWith==MeasureSpec.EXACTLY?sizewidth:width,modeHeight==MeasureSpec.EXACTLY?sizeheight:height);
    }


    /**
     * Each string becomes a TextView appended after the existing children; earlier items are kept,
     * so repeated calls add to the list. The context must be an Activity, since its inflater is
     * used.
     */
    public void setData(final ArrayList<String> list) {
        Activity activity = (Activity) getContext();
        for (int i = 0; i < list.size(); i++) {
            TextView child = (TextView) activity.getLayoutInflater().inflate(R.layout.kt_topic_category_textview, null);
            itemViews.add(child);
            // itemViews.size() - 1 is the item's index over all items added so far, not its index
            // in list.
            child.setSelected(selectedIndex == itemViews.size() - 1);
            child.setText(list.get(i));
            final String item = list.get(i);
            child.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // item is captured per iteration so each click reports its own text; the
                    // listener has to be set before the first click.
                    itemClickListener.onItemClick(v,item);
                }
            });
            addView(child);
        }
    }

    private ItemClickListener itemClickListener;
    public void setOnItemClickListener(ItemClickListener listener){
        this.itemClickListener = listener;
    }

    /**
     * Marks only the item at position as selected; a position out of range leaves every item
     * unselected. The index is also kept for items added later.
     */
    public void setSelectIndex(int position) {
        this.selectedIndex = position;
        for(int i=0; i<itemViews.size();i++){
            TextView item = itemViews.get(i);
            item.setSelected(i==position);
        }
    }

    public interface ItemClickListener{
        public void onItemClick(View view, String item);
    }
}
