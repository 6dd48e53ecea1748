/*
 * Observable list view for the spell lists with no behaviour of its own; its three constructors
 * pass straight to the parent so it can be built in code or inflated from XML.
 */
package com.belrador.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

/**
 * ListView observable de las listas de spells (se infla desde XML).
 */
public class CustomListView extends ObservableListView {

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
