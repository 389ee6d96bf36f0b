/*
 * Fills a ViewGroup with one inflated row per map of strings, copying each value named in the from
 * keys into the TextView whose id sits at the same index in the to array. Binding happens once,
 * from the constructor. A null or empty list instead hides the container and shows the empty view.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ListBinder {
    private String[] mFrom;
    private int[] mTo;
    private LayoutInflater mInflater;
    private int mResource;
    private ViewGroup mLayout;
    private View mEmptyView;
    private List<Map<String, String>> mList;

    public ListBinder (Context context, List<Map<String, String>> list,
            int resource, String[] from, int[] to, ViewGroup layout,
            View emptyView) {
        mResource = resource;
        mFrom = from;
        mTo = to;
        mLayout = layout;
        mList = list;
        mEmptyView = emptyView;

        mInflater = LayoutInflater.from(context);

        // Because this runs inside the constructor, a subclass's overriding setTextView is called
        // before that subclass's own fields are initialised.
        bindView();
    }

    private void bindView () {

        //hide empty view by default
        mEmptyView.setVisibility(View.GONE);

        if (mList == null || mList.size() == 0) {
            ViewParent p = mLayout.getParent();

            if (p instanceof FrameLayout) {
                ((FrameLayout)p).setVisibility(View.GONE);
            } else {
                mLayout.setVisibility(View.GONE);
            }

            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }

        for (Map<String, String> map : mList) {
            // Inflating against mLayout without attaching gives the row that parent's layout
            // params; addView below then attaches it.
            ViewGroup v = (ViewGroup)mInflater.inflate(mResource, mLayout, false);

            // Keys are paired with ids by index. mTo needs at least mFrom.length entries,
            // and every mTo id must exist in the row.
            for (int i = 0; i < mFrom.length; i ++) {
                String key = mFrom[i];
                TextView tv = (TextView)v.findViewById(mTo[i]);
                setTextView(tv, map.get(key));
            }

            mLayout.addView(v);
        }
    }

    /**
     * Subclasses override this to change how each value is shown.
     */
    protected void setTextView (TextView tv, CharSequence value) {
        tv.setText(value);
    }
}
