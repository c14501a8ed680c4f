/*
 * Base for image search sources. Subclasses run a query, page through results and report progress
 * to a Listener. The adapter, pageStep and selectedIndex fields are public state for the screen
 * that uses the searcher.
 */
package com.melmetro.android.game.yopuzzle;

import android.widget.BaseAdapter;

public abstract class ImageSearcher {
	public interface Listener {
		void onPageStart(int page, int maxPages);
		void onItemAdded(String thumbnailUrl, String imageUrl, int count);
		void onSearchDone(int fetched);
		void stop();
	}
	
	public BaseAdapter adapter;
	public int pageStep = 1;
	public int selectedIndex;
		
	protected Listener listener;
	/**
	 * Set by subclasses while parsing results; getResultCount returns it.
	 */
	protected int resultCount;
	protected int page;
	protected int totalPages;

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public abstract boolean isSearching();
	public abstract boolean isLoaded(int index);
	public abstract void search (String query);
	public abstract void cancel();	
	public abstract int getCount();
	public abstract String getUrl(int index);
	/**
	 * Subclasses decide how the argument is used.
	 */
	public abstract boolean loadPage(int page);

	public int getResultCount() {
		return resultCount;
	}
}
