/*
 * Lets a RecyclerView size itself to its content when the parent does not fix both dimensions.
 * onMeasure fetches each item view from the recycler and measures it unbounded along the scrolling
 * axis. It adds up those sizes until the bound is reached and takes the cross-axis size from the
 * first item, then adds padding and clamps the result. childSizes carries the last measured size
 * between iterations and calls; initDefaultSizes seeds it and setOrientation resets it. When built
 * from a RecyclerView whose over-scroll mode was if-content-scrolls, the manager turns over-scroll
 * off while the content fits.
 */
package com.talvetor.ads;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {
    /**
     * Index 0 holds the width and index 1 the height of the most recently measured item, margins
     * and decorations included; an item that is not measured reuses whatever is left here.
     */
    private final int[] childSizes = new int[2];

    // Only set when the manager is created for a RecyclerView; used to adjust its over-scroll mode
    private final RecyclerView recyclerView;

    // When true, the cached child sizes are used instead of measuring the children again
    private boolean frozen;

    // The default size to use in case it is no bound and there is no element in the layout to
    // measure
    private int defaultSize = 100;

    // Over-scroll mode the RecyclerView had when this manager was created
    private int overScrollMode = ViewCompat.OVER_SCROLL_ALWAYS;

    /**
     * Built without a RecyclerView, the over-scroll adjustment at the end of onMeasure never runs.
     */
    public LinearLayoutManager(Context context) {
        super(context);
        recyclerView = null;
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    public LinearLayoutManager(RecyclerView view) {
        super(view.getContext());
        this.recyclerView = view;
        // The view's mode at construction decides whether onMeasure may change it later.
        overScrollMode = ViewCompat.getOverScrollMode(view);
    }

    public LinearLayoutManager(RecyclerView view, int orientation, boolean reverseLayout) {
        super(view.getContext(), orientation, reverseLayout);
        this.recyclerView = view;
        overScrollMode = ViewCompat.getOverScrollMode(view);
    }

    public static int makeUnspecifiedSpec() {
        // Size 0 with UNSPECIFIED lets a child report its full desired size.
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                          int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int width = View.MeasureSpec.getSize(widthSpec);
        final int height = View.MeasureSpec.getSize(heightSpec);

        // measureVertically is true when the width has a bound and measureHorizontally when the
        // height has one; each gates the early stop and the clamp on that axis.
        final boolean measureVertically = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean measureHorizontally = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;

        // Always make the size unspecified as it allows to return different sizes per element
        final int unspecified = makeUnspecifiedSpec();

        if (exactWidth && exactHeight) {
            // No need to calculate size as it is exactly the size requested
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        int resultWidth = 0;
        int resultHeight = 0;

        final boolean isVertical = (getOrientation() == VERTICAL);

        // Seeds childSizes only on first use or after an orientation change, so a first item that
        // is frozen or cannot be measured still has a size.
        initDefaultSizes(width, height, isVertical);

        // Drops the recycler's scrap views before item views are fetched for measuring.
        recycler.clear();

        // state.getItemCount can be smaller than the adapter's count while data changes; positions
        // beyond it are not measured and reuse the previous size.
        final int itemCount = state.getItemCount();
        final int actualItemCount = getItemCount();

        for (int i = 0; i < actualItemCount; i++) {
            if (isVertical) {
                // While frozen, nothing is measured and each item adds the cached childSizes
                // value.
                if (!frozen) {
                    if (i < itemCount) {
                        measureChild(recycler, i, width, unspecified, childSizes);
                    } else {
                        placeholderItem(i);
                    }
                }
                resultHeight += childSizes[1];
                if (i == 0) {
                    resultWidth = childSizes[0];
                }

                // Example: with a height bound of 500 and items 120 high, the totals are 120, 240,
                // 360, 480, 600, so the loop stops after the fifth item and later items are never
                // fetched.
                if (measureHorizontally && resultHeight >= height) {
                    // We found the items as large as the size so no reason to measure more
                    break;
                }
            } else {
                if (!frozen) {
                    if (i < itemCount) {
                        measureChild(recycler, i, unspecified, height, childSizes);
                    } else {
                        placeholderItem(i);
                    }
                }
                resultWidth += childSizes[0];
                if (i == 0) {
                    resultHeight = childSizes[1];
                }
                if (measureVertically && resultWidth >= width) {
                    // We found the items as large as the size so no reason to measure more
                    break;
                }
            }
        }

        // An exact width wins; otherwise content plus padding is used, clamped when the width is
        // bounded.
        if (exactWidth) {
            resultWidth = width;
        } else {
            resultWidth = resultWidth + getPaddingLeft() + getPaddingRight();
            if (measureVertically) {
                resultWidth = Math.min(resultWidth, width);
            }
        }
        if (exactHeight) {
            resultHeight = height;
        } else {
            // Continuing the example, 600 plus 8 top and 8 bottom padding is 616, clamped to 500.
            resultHeight = resultHeight + getPaddingTop() + getPaddingBottom();
            if (measureHorizontally) {
                resultHeight = Math.min(resultHeight, height);
            }
        }
        setMeasuredDimension(resultWidth, resultHeight);

        if (recyclerView != null && overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // The content fits when it does not reach the bound in the scrolling direction
            boolean contentFits = true;
            // Reaching the bound counts as not fitting: in the example 500 >= 500 gives
            // OVER_SCROLL_ALWAYS, while three items give 376 and OVER_SCROLL_NEVER.
            if (isVertical) {
                if (measureHorizontally && resultHeight >= height) {
                    contentFits = false;
                }
            } else {
                if (measureVertically && resultWidth >= width) {
                    contentFits = false;
                }
            }

            ViewCompat.setOverScrollMode(recyclerView, contentFits
                    ? ViewCompat.OVER_SCROLL_NEVER
                    : ViewCompat.OVER_SCROLL_ALWAYS);
        }
    }

    private void placeholderItem(int position) {

    }


    private static boolean useReflection = true;
    private static Field mInsetsDirty = null;
    private final Rect decorInsets = new Rect();
    /**
     * Sets the private mInsetsDirty flag of RecyclerView.LayoutParams so the item's decoration
     * insets are treated as stale; the Field is looked up once and kept in the static
     * mInsetsDirty.
     */
    private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
        if (useReflection) {
            try {
                if (mInsetsDirty == null) {
                    mInsetsDirty = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                    mInsetsDirty.setAccessible(true);
                }
                mInsetsDirty.set(lp, true);
            } catch (NoSuchFieldException e) {
                // Any failure turns reflection off for every instance in the process, so the
                // lookup is never retried.
                disableReflection();
            } catch (IllegalAccessException e) {
                disableReflection();
            }
        }
    }

    private static void disableReflection() {
        useReflection = false;
    }

    private void initDefaultSizes(int width, int height, boolean isVertical) {
        // Both values zero means no size is cached yet: the cross axis takes the given bound and
        // the scroll axis takes defaultSize, e.g. vertical with width 320 gives {320, 100}.
        if (childSizes[0] == 0 && childSizes[1] == 0) {
            if (isVertical) {
                childSizes[0] = width;
                // TODO use a better default
                childSizes[1] = defaultSize;
            } else {
                // TODO use a better default
                childSizes[0] = defaultSize;
                childSizes[1] = height;
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // The null check matters when this runs from the superclass constructor, before this
        // class's field initializers have run.
        if (childSizes != null) {
            // Clearing on a real orientation change makes initDefaultSizes seed again, since the
            // cached sizes describe the other axis.
            if (getOrientation() != orientation) {
                childSizes[0] = 0;
                childSizes[1] = 0;
            }
        }
        super.setOrientation(orientation);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] usedDimensions) {
        final View child;
        try {
            // Fetching a view may create one and bind it through the adapter.
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // The position is no longer valid; skip measuring it
            return;
        }
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = lp.leftMargin + lp.rightMargin;
        final int vMargin = lp.topMargin + lp.bottomMargin;
        // Marked before measuring so the insets computed next are fresh, and again afterwards so
        // the next real layout recomputes them too.
        markInsetsDirty(lp);

        calculateItemDecorationsForChild(child, decorInsets);

        final int hDecor = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        final int vDecor = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // Measure the child with its padding, margins and decorations taken into account
        child.measure(
                getChildMeasureSpec(widthSpec, hPadding + hMargin + hDecor,
                        lp.width, canScrollHorizontally()),
                getChildMeasureSpec(heightSpec, vPadding + vMargin + vDecor,
                        lp.height, canScrollVertically()));
        // The reported sizes include decorations and both margins, the full space the item takes
        // in the list.
        usedDimensions[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        usedDimensions[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;
        markInsetsDirty(lp);

        // The view is only borrowed for measuring, so it goes back to the recycler for reuse.
        recycler.recycleView(child);
    }

}
