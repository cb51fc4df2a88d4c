package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so the layout manager does not keep a detached RecyclerView alive. It is reset to an
	 * empty reference on detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	/**
	 * The base column count, recorded by every setSpanCount call. An auto-computed count does not
	 * replace it, so each computation starts from the same base.
	 */
	protected int spanCount;

	/**
	 * Returns columnCount unchanged when there is no view, when the view has no width yet or when
	 * auto columns are off. When the width is 0 it also adds a listener that recomputes the count
	 * after layout.
	 */
	protected final int computeSpanCount(int columnCount) {
		RecyclerView recyclerView = recyclerRef.get();

		if (recyclerView == null) {
			return columnCount;
		}

		if (recyclerView.getWidth() == 0) {
			// The view has not been laid out yet.
			ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
			treeObserver.addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));

			return columnCount;
		}

		Context context = recyclerView.getContext();

		if (ThemeUtils.isAutoColumnCount(context)) {
			// Pick the span count whose column width is closest to the preferred column width.
			int containerWidth = recyclerView.getWidth();
			// The preferred grid width is divided among the base columns; for example, 1200 over 3
			// columns gives a target of 400 px per column.
			int idealColumnWidth = ThemeUtils.getPreferredGridWidth(context) / columnCount;

			int spanCount = columnCount;
			int minVal = Integer.MAX_VALUE;
			int lastVal = Integer.MAX_VALUE;

			// Tries 0 to 8 extra columns and stops once the gap to the target starts to grow,
			// since more columns only make each one narrower. For example, with a 1080 px view and
			// a 400 px target, 3 columns give 360 (gap 40) and 4 columns give 270 (gap 130), so
			// the count stays at 3.
			for (int i = 0; i <= 8; ++i) {
				int newSpanCount = columnCount + i;
				int newColumnWidth = containerWidth / newSpanCount;

				int newVal = Math.abs(newColumnWidth - idealColumnWidth);

				if (newVal < minVal) {
					spanCount = newSpanCount;
					minVal = newVal;
				} else if (newVal > lastVal) {
					break;
				}
				lastVal = newVal;
			}

			return spanCount;
		} else {
			recyclerView.getWidth();

			return columnCount;
		}
	}

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    // When view is first attached to a window.
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // Computes the span count from the view's width, or defers the computation until first
        // layout when the width is still 0.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    // When view is detached from a window.
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    // Remembers the span count as the base for later recomputation.
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    // Helper class to implement callback on treeObserver layout -- layout listener.
	protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GridLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		// This callback should only be called once after the recyclerView has been laid out.
		@Override
		public final void onGlobalLayout() {

            android.view.View recyclerView = this.recyclerView;

            // removeOnGlobalLayoutListener only exists from API 16; older versions use the
            // deprecated name.
            if (android.os.Build.VERSION.SDK_INT < 16) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// The listener removes itself so it acts on only one layout pass.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Now the recycler view has the correct dimensions and the layout manager can correctly compute its span count.
			// Calls back into the outer manager's computeSpanCount and its stored base spanCount,
			// now that the view has a width.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
