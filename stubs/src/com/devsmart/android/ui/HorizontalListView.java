/*
 * Stand-in for the devsmart HorizontalListView (no registry serves it), written from its callers:
 * a horizontal list that lays its items out left to right at its own height, scrolls and flings
 * sideways and reports item taps through the OnItemClickListener.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/** Adapter position of the first child. */
	private int mFirst = 0;
	/** Left edge of the first child, at most 0. */
	private int mOffset = 0;
	/** Scroll position shown, and the one asked for. */
	private int mPos = 0;
	private int mTarget = 0;
	private int mMaxX = Integer.MAX_VALUE;
	private boolean mDataChanged = false;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Keeps a surrounding pager from taking the drag.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				mTarget += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mScroller.fling(mTarget, 0, (int) -vx, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirst + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		removeAllViewsInLayout();
		mRecycled.clear();
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Fed here: a touch listener returning true would keep onTouchEvent from seeing events.
		boolean handled = mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			while (getChildCount() > 0) {
				recycle(0);
			}
			mFirst = 0;
			mOffset = 0;
			mPos = 0;
			mTarget = 0;
			mMaxX = Integer.MAX_VALUE;
			mScroller.forceFinished(true);
			mDataChanged = false;
		}
		if (mAdapter == null) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			mTarget = mScroller.getCurrX();
		}
		if (mTarget < 0) {
			mTarget = 0;
			mScroller.forceFinished(true);
		}
		mOffset -= mTarget - mPos;
		mPos = mTarget;
		int end = fill();
		if (end >= 0 && mPos > mMaxX) {
			// Scrolled past the last item: move back so that it ends at the right edge.
			mOffset += mPos - mMaxX;
			mPos = mMaxX;
			mTarget = mMaxX;
			mScroller.forceFinished(true);
			fill();
		}
		int x = mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, 0, x + w, child.getMeasuredHeight());
			x += w;
		}
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * Brings the children in line with mOffset. Returns the right edge of the last item when it
	 * is on screen (and sets mMaxX), else -1.
	 */
	private int fill() {
		int width = getWidth();
		while (getChildCount() > 0 && mOffset + getChildAt(0).getMeasuredWidth() <= 0) {
			mOffset += getChildAt(0).getMeasuredWidth();
			recycle(0);
			mFirst++;
		}
		while (mOffset > 0 && mFirst > 0) {
			mFirst--;
			mOffset -= addItem(mFirst, 0);
		}
		int x = mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			x += getChildAt(i).getMeasuredWidth();
		}
		while (x < width && mFirst + getChildCount() < mAdapter.getCount()) {
			x += addItem(mFirst + getChildCount(), -1);
		}
		while (getChildCount() > 1 && x - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			x -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
		if (mFirst + getChildCount() >= mAdapter.getCount()) {
			mMaxX = Math.max(0, mPos + x - width);
			return x;
		}
		return -1;
	}

	private int addItem(int position, int index) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, lp, true);
		int widthSpec = lp.width >= 0
				? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		return child.getMeasuredWidth();
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		mRecycled.offer(child);
	}
}
