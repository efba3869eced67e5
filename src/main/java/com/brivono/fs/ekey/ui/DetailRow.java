package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.traccess.ekey.R;

/**
 * Base class for each data row that appears inside an individual <code>TableSection</code>
 * 
 *
 */
abstract class DetailRow
{
	/** the activity referenced by this row */
	protected Activity activity;
	/** the id of the xml resource that defines the row's view */
	protected int layoutId;
	/** allows this row to be clickable */
	protected View.OnClickListener clickListener;
	/** the xml view associated with this row */
	protected RelativeLayout rowView;
	/** this row has been modified and needs to be persisted */
	protected boolean dirty;
	/** this row has at least one field that prevents it from being persisted */
	protected boolean invalid;
	
	/**
	 * base constructor.
	 * @param activity the activity associated with this view
	 * @param id the layout id that defines this view, often times it's found in r.layout
	 */
	public DetailRow(Activity activity, int id, View.OnClickListener clickListener)
	{
		this.activity = activity;
		layoutId = id;
		this.clickListener = clickListener;
		dirty = false;
		invalid = false;
	}
	
	/**
	 * Returns the background image to be displayed for this row. The button on the view has
	 * 4 background resource images, one for when the row is floating on its own, one for the 
	 * top, bottom, and center.
	 * @param floating true when this row is the first element in its group
	 * @param last true when more rows follow this one in its group
	 * @return the proper background resource id depending on the position of this row in a group
	 */
	protected int getRowBackground(boolean floating, boolean last)
	{
		// With last meaning that more rows follow: a lone row (true, false) gets both corners
		// rounded. In a three-row group, the rows get top-rounded, plain and bottom-rounded in
		// turn.
		if (floating && !last)
			return R.drawable.table_row_button_both_rounded;
		else if (floating && last)
			return R.drawable.table_row_button_top_rounded;
		else if (!floating && !last)
			return R.drawable.table_row_button_bottom_rounded;
		else
			return R.drawable.table_row_button;
	}
	

	/**
	 * Creates the view associated with this row. A call to <code>populate</code>
	 * is expected to set the proper field values of the row
	 * @param floating true when this row is the first element in its group
	 * @param last true when more rows follow this one in its group
	 * @return the fully populated and sized view
	 */
	public View createView(boolean floating, boolean last)
	{
		// The root of the layout must be a RelativeLayout or this cast fails. The view is inflated
		// with no parent, so it has no layout params until it is added to a group.
		rowView = (RelativeLayout) activity.getLayoutInflater().inflate(layoutId, null);
		// rowView must be assigned before populate, because setTextById and setTextColorById read
		// it. None of the helpers work before createView has run once.
		populate();
		bindButton(floating, last);
		// This always hides the shared indicator image, whatever the dirty flag holds. It must run
		// before showInvalidImage; swapping the two would hide the invalid icon again.
		hideDirtyImage(dirty);
		showInvalidImage(invalid);
		return rowView;
	}

	/**
	 * Binds this row's button control and the click listener to the proper image resources 
	 * @param floating true when this row is the first element in its group
	 * @param last true when more rows follow this one in its group
	 */
	protected void bindButton(boolean floating, boolean last)
	{
		// A layout without TableRowButton is allowed; the row then simply has no button.
		ImageButton btnRowButton = (ImageButton) this.rowView.findViewById(R.id.TableRowButton);
		// binds the proper background image to the button
		if (btnRowButton!=null)
		{
			btnRowButton.setImageResource(this.getRowBackground(floating, last));
			boolean clickable = (clickListener != null); 
			// With no listener the button is GONE, so the row does not respond to taps.
			btnRowButton.setVisibility(clickable ? View.VISIBLE : View.GONE);
			if (clickable)
				btnRowButton.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * Binds the real on screen data to the view. Subclasses must implement this function to 
	 * connect their specific fields to the data being viewed.
	 */
	protected abstract void populate();
	
	/**
	 * Sets the text on the view of a label
	 * @param id the id of a control within this view that is an instance of <code>TextView</code> 
	 * @param value the text to assign
	 */
	protected void setTextById(int id, String value)
	{
		View view = rowView.findViewById(id);
		// An id that is missing, or that names a view other than a TextView, is skipped silently.
		if (view != null && view instanceof TextView)
			((TextView)view).setText(value);
	}

	/**
	 * Sets the color of a label
	 * @param id the id of a control within this view that is an instance of <code>TextView</code> 
	 * @param color the text color to assign
	 */
	protected void setTextColorById(int id, int color)
	{
		View view = rowView.findViewById(id);
		if (view != null && view instanceof TextView)
			((TextView)view).setTextColor(color);
	}	
	
	/**
	 * Hides the dirty indicator image; the flag is not consulted
	 * @param dirty indicates if the data is dirty
	 */
	public void hideDirtyImage(boolean dirty)
	{
		View v = rowView.findViewById(R.id.FieldDirtyImage);
		if (v != null && v instanceof ImageView)
		{
			ImageView img = (ImageView)v;
			img.setImageResource(R.drawable.field_dirty);
			img.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the invalid indicator image when the data is invalid
	 * @param invalid indicates if the data is invalid
	 */
	public void showInvalidImage(boolean invalid)
	{
		// False leaves the image as it is. It relies on hideDirtyImage having already hidden it in
		// createView.
		if (invalid)
		{
			// This uses the same FieldDirtyImage view as the dirty indicator; the two share one
			// image slot.
			View v = rowView.findViewById(R.id.FieldDirtyImage);
			if (v != null && v instanceof ImageView)
			{
				ImageView img = (ImageView)v;
				img.setImageResource(R.drawable.field_invalid);
				img.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True if this row has a function to call when clicked
	 * @return true when click listener is assigned
	 */
	public boolean hasClickListener()
	{
		return clickListener != null;
	}
}
