/*
 * Builds a horizontally scrolling row of tab views from a ViewPager adapter's page titles and
 * keeps it in step with the pager. setViewPager registers one internal listener and fills the
 * TabStrip with one view per page. A tab click calls setCurrentItem. Pager scroll and selection
 * events move the strip's colored bar, mark the selected tab and scroll the row so that tab stays
 * in view, then pass each event on to the user listener. setCustomTabView and setDistributeEvenly
 * only affect tabs built by a later setViewPager call.
 */
package com.belrador.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tira de tabs sobre un ViewPager. Cada tab muestra el getPageTitle del adapter, un click en el tab
 * cambia de pagina y una barra de color marca el tab seleccionado (sigue el scroll del pager).
 * El listener de setOnPageChangeListener recibe los eventos del pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Indicator height and title offset are in dp and are converted with the display density. At
     * density 2.0 the bar is 6 px tall and the offset is 48 px.
     */
    private static final int INDICATOR_HEIGHT_DIP = 3;
    private static final int TITLE_OFFSET_DIP = 24;
    /**
     * Used until setSelectedIndicatorColors receives a non-empty array.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * Zero means no custom layout, so populateTabStrip builds a plain centered TextView instead.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    private final int mTitleOffset;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * A single instance is kept so setViewPager can remove it from the previous pager before
     * adding it to the new one.
     */
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();

    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the width of this scroll view, so evenly distributed
        // tabs with weight 1 share the full width.
        setFillViewport(true);
        mTitleOffset = dpToPx(TITLE_OFFSET_DIP);
        mTabStrip = new TabStrip(context);
        // The strip is the only child, which is all a HorizontalScrollView allows.
        addView(mTabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Layout de cada tab y el id del TextView donde va el titulo.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Colores de la barra del tab seleccionado, uno por posicion (se repiten).
     */
    public void setSelectedIndicatorColors(int... colors) {
        // A null or empty array keeps the previous colors, but the strip is still redrawn.
        mTabStrip.setIndicatorColors(colors);
    }

    /**
     * Si es true los tabs se reparten el ancho en partes iguales.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Only read while tabs are built, so it must be set before setViewPager to take effect.
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Listener del usuario, recibe los eventos del pager aunque se setee despues de setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Not attached to the pager itself. InternalViewPagerListener reads this field on every
        // event, so replacing the listener later needs no re-registration.
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the old pager stops its events from moving this strip. The tabs are
        // cleared even when the new pager is null.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // With no adapter the strip stays empty. Setting an adapter afterwards does not rebuild
        // the tabs unless setViewPager is called again.
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitle;
            if (mTabViewLayoutId != 0) {
                // Inflated with the strip as parent but not attached, so the view gets
                // LinearLayout params that the cast below can read. The id given to
                // setCustomTabView has to name a TextView in this layout.
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitle = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitle = createDefaultTabView(getContext());
                tabView = tabTitle;
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            // A TextView created in code has no params yet, so it gets wrap-content width and full
            // height.
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            if (mDistributeEvenly) {
                // Zero width with weight 1 lets LinearLayout split the width equally. For example,
                // 3 tabs in a 900 px strip get 300 px each.
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitle.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new TabClickListener(i));
            // Only the pager's current page starts selected, so selected-state styling matches
            // before any swipe.
            tabView.setSelected(i == current);
            mTabStrip.addView(tabView, lp);
        }
        // Places the bar under the current page with no offset.
        mTabStrip.onViewPagerPageChanged(current, 0f);
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setAllCaps(true);
        int padding = dpToPx(16);
        textView.setPadding(padding, 0, padding, 0);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolls the row back to the current page's tab each time the view is attached.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    // deja visible el tab seleccionado cuando no entran todos
    private void scrollToTab(int tabIndex, int positionOffset) {
        // Out-of-range indexes are ignored. This covers every index while the strip is empty.
        if (tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        // During a swipe the target follows the fraction already moved. For example, tab 2 at
        // offset 0.5 with a 200 px wide tab scrolls to that tab's left plus 100, minus the title
        // offset.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // Only the first tab at rest is aligned flush left. Any other position leaves mTitleOffset
        // pixels of the row before it in view.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dpToPx(int dp) {
        // The cast truncates toward zero, so 3 dp at density 1.5 gives 4 px, not 4.5.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Each tab gets its own listener holding its index, so a click jumps the pager straight to
     * that page.
     */
    private class TabClickListener implements View.OnClickListener {
        private final int position;

        TabClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(position);
            }
        }
    }

    // Escucha al pager, mueve el indicador y pasa los eventos al listener del usuario
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Kept so onPageSelected can tell a selection made while idle from one raised during a
         * drag or settle.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = mTabStrip.getChildCount();
            // position is the page at the left edge of the swipe, and positionOffset is the
            // fraction moved toward the next page.
            if (position >= 0 && position < tabCount) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                // The pixel offset is that fraction times the tab's own width. For example, 0.25
                // of a 160 px tab gives 40 px.
                scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the bar. The
            // bar is only snapped to the new page here when the pager is idle.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Every tab is reset, so only the new page's tab stays selected.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before forwarding, so the next onPageSelected sees the current state.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    // Contenedor de los tabs que dibuja la barra bajo el tab seleccionado
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        /**
         * Colors repeat by position. With two colors, tabs 0 and 2 use the first and tab 1 uses
         * the second.
         */
        private int[] mIndicatorColors = {DEFAULT_INDICATOR_COLOR};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default. This turns drawing on so the indicator is
            // painted.
            setWillNotDraw(false);
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DIP * getResources().getDisplayMetrics().density);
        }

        void setIndicatorColors(int... colors) {
            if (colors != null && colors.length > 0) {
                mIndicatorColors = colors;
            }
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // Nothing is drawn for an empty strip or for a position past the last tab.
            if (childCount == 0 || mSelectedPosition < 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selected = getChildAt(mSelectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();

            // durante el scroll la barra se mueve hacia el tab siguiente
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * next.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1.0f - mSelectionOffset) * right);
            }

            // The color follows the left-hand page even mid-swipe, and it only changes once
            // position advances.
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            int height = getHeight();
            // The bar spans the tab's width along the strip's bottom edge.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
