/*
 * Lays out pages side by side in one LinearLayout and snaps scrolling to whole-page offsets,
 * highlighting the button in pageButtons with the same index. Each touch goes first to a
 * GestureDetector, whose fling handler moves exactly one page. If the detector does not consume a
 * touch, lifting or cancelling it snaps to the nearest page. Both paths share currentPage and
 * pageCount, so pages must be added through addPage() to keep the count in step.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

public class PagedScrollView extends HorizontalScrollView {

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A fling counts only with more than 5 px of horizontal travel and a speed above
				// 300, and the direction comes from the sign of e1 minus e2. The new page is
				// clamped to the range 0 to pageCount minus 1.
				if (e1.getX() - e2.getX() > 5 && Math.abs(velocityX) > 300) {
					// right to left swipe
					final int width = getMeasuredWidth();
					currentPage = (currentPage < (pageCount - 1)) ? currentPage + 1
							: pageCount - 1;
					smoothScrollTo(currentPage * width, 0);
					setPageSelected(currentPage);
					return true;
				} else if (e2.getX() - e1.getX() > 5
						&& Math.abs(velocityX) > 300) {
					// left to right swipe
					final int width = getMeasuredWidth();
					currentPage = (currentPage > 0) ? currentPage - 1 : 0;
					smoothScrollTo(currentPage * width, 0);
					setPageSelected(currentPage);
					return true;
				}
			} catch (Exception ex) {
				// eat it
			}
			return false;
		}
	}
	public PagedScrollView(Context context, Vector pageButtons) {
		super(context);
		this.pageButtons = pageButtons;
		this.pageContainer = new LinearLayout(context);
		// MATCH_PARENT is -1, and as the index argument it appends the container as the only
		// child.
		super.addView(pageContainer, LayoutParams.MATCH_PARENT, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Get the width of a page
					final int width = v.getMeasuredWidth();
					// Find out which page we should be on based on how far the user scrolled
					currentPage = (getScrollX() + (width / 2)) / width;
					// Get the proper left position for this page and smooth
					// scroll to it
					final int newX = currentPage * width;
					setPageSelected(currentPage);
					smoothScrollTo(newX, 0);
					return true;
				} else {
					return false;
				}
			}
		});
		gestureDetector = new GestureDetector(new GestureListener());
	}

	/**
	 * Buttons are indexed like pages; a selected index outside the list leaves every button with
	 * the normal background.
	 */
	private void setPageSelected(int selected) {
		for (int i = 0; i < pageButtons.size(); i++) {
			Button b = (Button) pageButtons.get(i);
			if (i == selected) {
				b.setBackgroundResource(R.drawable.home_paging_button_selected_drawables);
			} else {
				b.setBackgroundResource(R.drawable.home_paging_button_drawables);
			}
		}
	}
	public void addPage(View v, int w, int h) {
		pageContainer.addView(v, new FrameLayout.LayoutParams(w, h));
		pageCount++;
	}

	/**
	 * Buttons are always refreshed, but the view scrolls only when the page actually changes.
	 */
	public void setCurrentPage(int newPage) {
		setPageSelected(newPage);
		final int width = getMeasuredWidth();
		if (newPage != currentPage) {
			currentPage = newPage;
			smoothScrollTo(currentPage * width, 0);
		}
	}

	private int currentPage = 0;
	private int pageCount = 0;
	private LinearLayout pageContainer;
	private Vector pageButtons;
	private GestureDetector gestureDetector;
}
