package com.rentevex.acc;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom {@link GridLayoutManager} implementation that adapts its number of columns to the width
 * of its {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Reference to the RecyclerView whose span count is being dynamically calculated */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /** Current/default grid span count */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * In landscape, returns the span count whose column width is closest to the portrait column
     * width. Otherwise, or when detached, returns the given count. Example: a portrait width of
     * 1080 with span count 2 gives a target of 540. At a width of 1920, counts 2, 3 and 4 give
     * 960, 640 and 480 (distances 420, 100 and 60), and 5 gives 384 (distance 156), which stops
     * the search with 4.
     */
    final protected int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Each call made while the width is 0 adds a further listener.
        if (recyclerView.getWidth() == 0) {
            // The width is not yet known, so keep the given span count and recompute it once
            // the RecyclerView has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView));
        } else {
            int newSpanCount;
            final Context context = recyclerView.getContext();
            if (DisplayUtils.isLandscape(context)) {
                // Increment the span count until the distance between the resulting column width
                // and the target column width stops decreasing, and keep the closest one.
                int targetColumnWidth =
                        DisplayUtils.getPortraitWidth(context) / spanCount;
                int recyclerViewWidth = recyclerView.getWidth();
                int oldDistance = 0, distance;
                int bestDistance = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                oldDistance = Integer.MAX_VALUE;
                // At most nine counts are tried, from the given one up to eight more.
                for (int i = 0; i < 9; i++) {
                    newSpanCount = spanCount + i;
                    distance = Math.abs((recyclerViewWidth / newSpanCount)
                            - targetColumnWidth);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestSpanCount = newSpanCount;
                    } else {
                        if (distance > oldDistance) {
                            break;
                        }
                    }
                    oldDistance = distance;
                }
                spanCount = bestSpanCount;
            } else {
                recyclerView.getWidth();
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the default count that computeSpanCount starts from. Computed counts are
        // applied through super.setSpanCount, so they never replace it.
        this.spanCount = spanCount;
    }

    /**
     * Custom global layout listener used to correctly calculate the span count once the parent
     * {@link RecyclerView} has been laid out. This works around
     * {@link RecyclerView#getWidth()} returning 0 when this {@link RecyclerView.LayoutManager} is initially
     * attached to the {@link RecyclerView}.
     */
    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = recyclerView;
            // The method was renamed in API 16. Removing the listener makes it run once per
            // registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the computed count to this manager, keeping its default count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
