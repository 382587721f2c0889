package com.ixlerel.dev529291.app899585;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count is recomputed from the RecyclerView's width once the view is attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so a detached RecyclerView is not kept alive. Cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value a caller passed to setSpanCount and is the base for each recalculation;
     * the recalculated count does not replace it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the input unchanged with no attached view, with flexible columns off, or while the
     * width is still 0.
     */
    protected final int calculateSpanCount(int newSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }
        final int w = recyclerView.getWidth();
        // Width is 0 before the first layout, so the count is computed again once layout has run.
        if (w == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
            return newSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (ThemeUtils.hasFlexibleColumns(context)) {
            // Try up to nine column counts and keep the one whose cell width is closest to the reference cell width.
            // The result is never below the input. Example: reference width 1080 and span 2 give
            // an ideal of 540. At width 1600, 2 columns give 800 (diff 260), 3 give 533 (diff 7),
            // and 4 give 400 (diff 140, rising), so the result is 3.
            final int idealCellW = ThemeUtils.getReferenceWidth(context) / newSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int resultSpan = newSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            for (int c = newSpanCount; c < newSpanCount + 9; c++) {
                final int cellW = w / c;
                final int diff = Math.abs(cellW - idealCellW);
                if (diff < minDiff) {
                    minDiff = diff;
                    resultSpan = c;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            newSpanCount = resultSpan;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanRecalcListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions need the
            // earlier name.
            if (Build.VERSION.SDK_INT < 16) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
