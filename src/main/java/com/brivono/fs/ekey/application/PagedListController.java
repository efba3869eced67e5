/*
 * Pages through a Vector of items and shows either a page slice in pageView or a single item in
 * itemView. The five event codes given to the constructor move the page offset or the selected
 * index; each move is bounded by the list size and ignored when out of range. setItems or
 * setItemsAndShow must run first, because showPage and showCurrentItem read items. setItems
 * activates the controller, whose onActivate shows the first page, while setItemsAndShow only
 * redraws.
 */
package com.brivono.fs.ekey.application;

import app.diag.model.Event;

import com.brivono.fs.ekey.ui.ViewController;

import java.util.Vector;

/**
 * Display a list in the pageView and handle events for paging through it.
 */
public class PagedListController extends BaseController
{
    protected Vector items;

    /**
     * Index of the first item on the shown page. Page moves change it by pageSize, so it stays a
     * multiple of pageSize.
     */
    protected int pageOffset;
    protected int selectedIndex;
    /**
     * -1 means no initial item. Otherwise it is posted as a select event once pageView reports
     * event 65539.
     */
    protected int initialSelection;
    protected int pageSize;
    protected final int nextPageEvent;
	protected final int prevPageEvent;
	protected final int nextItemEvent;
	protected final int prevItemEvent;
	protected final int selectEvent;
    protected final ViewController pageView;
    protected final ViewController itemView;
    
    public PagedListController(
    		AppComponents components,
    		int pageSize,
    		int nextPageEvent,
			int prevPageEvent,
			int nextItemEvent,
			int prevItemEvent,
    		int selectEvent,
    		ViewController pageView,
    		ViewController itemView)
    {
		super(components);
		this.pageSize = pageSize;
		this.nextPageEvent = nextPageEvent;		
		this.prevPageEvent = prevPageEvent;		
		this.nextItemEvent = nextItemEvent;		
		this.prevItemEvent = prevItemEvent;
		this.selectEvent = selectEvent;		
		this.pageView = pageView;
		this.itemView = itemView;
		// The views list is replaced, so only these two views belong to this controller.
		views.removeAllElements();
    	views.addElement(pageView);
    	views.addElement(itemView);
    }

    @Override
    public boolean accept( Event event )
    {
    	int newOffset;
    	int code = event.code;
    	if (code == nextPageEvent)
    	{
    		// Example: pageSize 10 with 25 items reaches offsets 0, 10 and 20. From 20, the next
    		// offset 30 is not below 25, so the page stays.
    		newOffset = pageOffset + pageSize;
    		if (newOffset < items.size())
    		{
    			pageOffset = newOffset;
    			showPage();
    		}
    		return true;
    	}
    	else if (code == prevPageEvent)
    	{
    		newOffset = pageOffset - pageSize;
    		if (newOffset >= 0)
    		{
    			pageOffset = newOffset;
    			showPage();
    		}
    		return true;
    	}
    	else if (code == selectEvent)
    	{
    		// The index comes from the event and is not range-checked before showCurrentItem reads
    		// it.
    		selectedIndex = event.asInt();
    		showCurrentItem();
    		return true;
    	}
    	else if (code == nextItemEvent)
    	{
    		newOffset = selectedIndex + 1;
    		if (newOffset < items.size())
    		{
    			selectedIndex = newOffset;
    			showCurrentItem();
    		}
    		return true;
    	}
    	else if (code == prevItemEvent)
    	{
    		newOffset = selectedIndex - 1;
    		if (newOffset >= 0)
    		{
    			selectedIndex = newOffset;
    			showCurrentItem();
    		}
    		return true;
    	}
        else if (
          (code == 65539) && 
          ((ViewController)(event.value)).equals(pageView) &&
          (initialSelection != -1))
        {
			// This branch posts the initial selection and, unlike the moves above, continues to
			// super.accept.
			Integer value = new Integer(initialSelection);
    		messageQueue.postEvent(new Event(selectEvent, value));
        }
        else if (code == 65536)
    	{
        	// Event 65536 closes the controller only when it names pageView. Other views pass
        	// straight on to super.accept.
        	if ( ( (ViewController)( event.value ) ).equals( pageView ) )
				deactivate();
    	}
		return super.accept(event);
    }

	@Override
	protected void onActivate()
	{
    	showPage();
	}
	
	@Override
	protected void onDeactivate()
	{
		
	}

    public void setItems(Vector items, int initialSelection)
    {
    	// Resets both positions; activate() then runs onActivate, which draws the first page.
    	pageOffset = 0;
    	selectedIndex = 0;
    	this.items = items;
        this.initialSelection = initialSelection;
        activate();
    }

    protected Object transformItem(final Object item)
    {
    	return item;
    }

    protected Object wrapPage(final Vector page)
    {
        return page;
    }

    public void clearItem()
    {
    	itemView.hideView();
    }
    
    protected void showCurrentItem()
    {
    	// count is {selected index, total}. cursor tells itemView whether a previous and a next
    	// item exist; for example, index 0 of 3 gives {false, true}.
    	int[] count = new int[] { selectedIndex, items.size() };
    	Object item = items.elementAt(selectedIndex);
        boolean[] cursor = new boolean[] {
         (selectedIndex > 0),
         (selectedIndex < (items.size() - 1)) };
    	transformItem(item);

        itemView.beginInitView( new Object[] {
            count,
            cursor,
            item } );
    }

	protected void showPage()
	{
    	Vector page = new Vector();
    	int total = items.size();
		// Copies at most pageSize items from pageOffset. With offset 20, size 10 and 25 items, it
		// copies 5.
		for (int ii = pageOffset; ((ii < pageOffset + pageSize) && (ii < total)); ii++)
			page.addElement(items.elementAt(ii));

        int[] count = new int[] { pageOffset, total };
		// Flags for the previous-page and next-page buttons. For the same example they are {true,
		// false}.
		boolean[] buttons = new boolean[] {
         (pageOffset - pageSize >= 0),
         (pageOffset + pageSize < total) };

		Object[] data = new Object[] {
		                count,
		                buttons,
                        wrapPage(page) };

		pageView.beginInitView(data);
	}

    public void setItemsAndShow(Vector items, int initialSelection)
    {
        // Same reset as setItems, but draws the page directly without activating.
        pageOffset = 0;
        selectedIndex = 0;
        this.items = items;
        this.initialSelection = initialSelection;
        showPage();
    }

	public void selectItem(int index)
	{
		selectedIndex = index;
		showCurrentItem();
	}
}
