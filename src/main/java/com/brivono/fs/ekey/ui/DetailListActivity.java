package com.brivono.fs.ekey.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.diag.model.Event;

import com.brivono.fs.traccess.ekey.R;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base class for data entry and data viewing. Allows data to flow onto multiple
 * grouped sections containing various rows of control data.
 * <p/>
 * Inherits from <code>BaseActivity</code> providing a mechanism to group and
 * lay out groups onto the display.
 * <p/>
 * The activity uses the following layouts: <br/>
 * <code>detail_list_view.xml</code> -- the content view holding the groups
 * <br/>
 * <code>detail_list_group.xml</code> -- view for an individual group of rows
 * <br/>
 * 
 * 
 */
public abstract class DetailListActivity extends BaseActivity {

	/**
	 * Attaches the bottom panel rootView so it always appears at the bottom of
	 * the screen.
	 * 
	 * @param bottomPanelView
	 *            the View attached to the bottom of the screen
	 */
	protected void attachBottomLayout(RelativeLayout bottomPanelView) {
		// Call this only after onSetupView has set the content view. Otherwise ScrollView and
		// DetailListViewRoot are not found, and the casts or calls below fail on null.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		/*
		 * align rootView to bottom of parent
		 */
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomPanelView.setLayoutParams(layoutParams);

		// adjust the scrollView to account for the sudden change in viewing
		// space at the bottom
		ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
		// The scroll view's current params are copied and the ABOVE rule is added, so the list
		// ends where the panel begins. The panel needs a real id for this rule to point at.
		RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(sv.getLayoutParams());
		slp.addRule(RelativeLayout.ABOVE, bottomPanelView.getId());
		sv.setLayoutParams(slp);

		RelativeLayout root = (RelativeLayout) findViewById(R.id.DetailListViewRoot);
		// The panel is added only after both rule sets are in place.
		root.addView(bottomPanelView);
	}

	/**
	 * Convenience method that takes a vector of string based key/value pairs and assigns them to a table section.
	 * @param tableSection the table section that will receive the DetailRows created by this function
	 * @param nameValues the vector containing N by 2 data pairs. Field names are in the first element, and field values are in the second element of each row.
	 */
	protected void addRows(TableSection tableSection, Vector nameValues)
	{
		if (tableSection != null && nameValues != null)
		{
			int nSize = nameValues.size();
			for (int i=0;i<nSize;i++)
			{
				// Each element must be a String[] with at least two entries, or this throws. A
				// null section or null vector adds nothing, but tableSection.rows itself must be
				// non-null.
				String[] nameValue = (String[]) nameValues.elementAt(i);
				tableSection.rows.add(new LabelValueRow(this, nameValue[0], nameValue[1]));
			}	
		}
	}

	/**
	 *  creates a button row list item and adds it to the table section using the associated menu entry to fire an event
	 */
	protected void addButtonRow(TableSection tableSection, String text, int menuId)
	{
		addActionRow(tableSection, text, new Event (menuId));
	}
	
	/**
	 *  creates a button row list item and adds it to the table section, using the provided event to fire the action
	 */
	protected void addActionRow(TableSection tableSection, String text, final Event e)
	{
		if (tableSection != null)
			tableSection.rows.add(new ButtonRow(this, text, new View.OnClickListener() 
			{
	            public void onClick(View v) 
	            {
	            // Every click dispatches the same Event instance that was captured when the row
	            // was built.
	            controller.postEvent(e);
	            }
			}));
	}
	
	/**
	 * Creates the populated view that represents this table group.
	 * 
	 * @param tableSection
	 *            the data source for this table
	 * @return the inflated view containing the row group
	 */
	protected View createGroupView(TableSection tableSection) {
		LinearLayout groupRoot = (LinearLayout) this.getLayoutInflater().inflate(R.layout.detail_list_group, null);

		TextView header = (TextView) groupRoot.findViewById(R.id.GroupHeaderText);
				
		header.setText(StringUtils.stripCarriageReturns(tableSection.title));
		
		// topPadding is used as the header's text size. Zero keeps the size from the layout.
		float heightVal = tableSection.topPadding;
		if (heightVal != 0f)
		{
			header.setTextSize(heightVal);
		}

		// The header is hidden when enabled is true and shown when it is false.
		header.setVisibility(tableSection.enabled?View.GONE:View.VISIBLE); 
		
		// Only collapsed sections show the header button, wired to the section's own listener.
		// Otherwise the button keeps its visibility from the layout.
		if (tableSection.collapsed)
		{
			Button headerButton = (Button)groupRoot.findViewById(R.id.GroupHeaderTextButton);
			headerButton.setVisibility(View.VISIBLE);
			headerButton.setOnClickListener(tableSection.clickListener);
		}
		
		TextView footer = (TextView) groupRoot.findViewById(R.id.GroupFooterText);
		String footerText = tableSection.footer;
		
		if (footerText != null)
		{
			footer.setText(footerText);
			footer.setVisibility(View.VISIBLE);
			// bottomPadding sets the footer text size in the same way, and zero keeps the layout's
			// size.
			heightVal = tableSection.bottomPadding;
			if (heightVal != 0f)
			{
				footer.setTextSize(heightVal);
			}
		}
		else
		{
			// A null footer is cleared and removed from the layout, so it takes up no space.
			footer.setText("");
			footer.setVisibility(View.GONE);
		}
		
		FrameLayout groupFrame = (FrameLayout) groupRoot.findViewById(R.id.GroupContentFrame);
		LinearLayout linearLayout = (LinearLayout) groupRoot.findViewById(R.id.GroupContent);

		if (tableSection.rows!= null)
		{
			if (tableSection.enabled)
			{
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)groupFrame.getLayoutParams();
				// Margins in layout params are raw pixels, so this is 10 px regardless of screen
				// density.
				lp.topMargin = 10;
				groupFrame.setLayoutParams(lp);
			}
			Iterator<DetailRow> rowIterator = tableSection.rows.iterator();
			boolean firstRow = true;
			while (rowIterator.hasNext())
			{
				DetailRow row = rowIterator.next();
				// firstRow and hasMoreRows decide each row's background. For a single row they are
				// true and false, which gives both corners rounded.
				boolean hasMoreRows = rowIterator.hasNext(); 
				linearLayout.addView(row.createView(firstRow, hasMoreRows));
				
				/* tableSection.visible shows or hides the backgrounds for a group of child items */
				if (!tableSection.visible)
				{
					// A 1-pixel divider goes between rows but not after the last one, so n rows
					// get n-1 dividers.
					if (hasMoreRows)
					{
						View border = new View(this);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
						border.setLayoutParams(params);
						border.setBackgroundResource(R.color.DetailTableGroupBorder);
						linearLayout.addView(border);
					}
				}
				firstRow = false;
			}
		}
		
		/* tableSection.visible shows or hides the backgrounds for 
		 * a group of child items */
		if (tableSection.visible)
		{	
			// When visible is true, the group's backgrounds are removed, not shown.
			linearLayout.setBackgroundDrawable(null);
			groupFrame.setBackgroundDrawable(null);
		}
		
		return groupRoot;
	}

	 /**
	 * Fills the vector with table sections.
	 * 
	 * @param data
	 *            for populating table sections
	 * @return a new vector of table sections populated with rows of data
	 */
	protected abstract Vector<TableSection> buildGroups(Object data);

	/**
	 * Inflates and populates the groups and adds them to the view
	 * 
	 * @param data
	 *            for populating groups
	 */
	protected void populateGroups(Object data) {
		LinearLayout contentView = (LinearLayout) findViewById(R.id.ContentView);
		// The content is cleared first, so calling this again rebuilds the groups instead of
		// adding to them.
		contentView.removeAllViews();

		Vector<TableSection> groups = buildGroups(data);
		// A null result from buildGroups leaves the content view empty.
		if (groups != null) {
			for (TableSection group : groups) {
				contentView.addView(createGroupView(group));
			}
		}
	}

	/**
	 * Creates populated tables of data within this activity
	 */
	@Override
	protected void onSetupView(Object data) {
		// The content view must be set before populateGroups, which looks up ContentView inside
		// it.
		setContentView(R.layout.detail_list_view);
		populateGroups(data);
	}
}
