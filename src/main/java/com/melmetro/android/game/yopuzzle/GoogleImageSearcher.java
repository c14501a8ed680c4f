/*
 * Image search source that queries a JSON photo-search API (method flickr.photos.search) on a
 * background SearchThread, 30 results per page. Each result becomes a large-image URL stored in
 * urls and a thumbnail URL passed to the listener. search starts a new query at page 1 and cancels
 * any running thread; loadPage fetches later pages of the same query. The searching flag, the page
 * fields and urls are shared between the caller's thread and the search thread, and only the
 * thread still held in searchThread clears searching.
 */
package com.melmetro.android.game.yopuzzle;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.GameSettings;

public class GoogleImageSearcher extends ImageSearcher {
	private static class PhotoInfo {
		public String id = null;
		public String secret = null;
		public String server = null;
		public int farm = 0;
		
		/**
		 * The URL template comes from the settings with {farm} replaced. Server "12", id "34",
		 * secret "ab" and size "c" append "12/34_ab_c.jpg". Size "c" builds the large URL and "m"
		 * the thumbnail.
		 */
		private String buildUrl(int farm, String server, String id, String secret, String size) {
			StringBuilder url = new StringBuilder(GameSettings.current().getPhotoUrl().replace("{farm}", String.valueOf(farm)));
			url.append(server).append("/").append(id);        
			url.append("_").append(secret).append("_").append(size);
			url.append(".jpg");
			return url.toString();
		}
		
		public String getLargeUrl() {
			return buildUrl(farm, server, id, secret, "c");
		}
		
		public String getThumbUrl() {
			return buildUrl(farm, server, id, secret, "m");
		}
	}

	private final class SearchThread extends  Thread {
		/**
		 * Written from another thread, so volatile for the loop to see it at once.
		 */
		volatile boolean cancelled = false;
				
		/**
		 * Sets a flag that run and parseResults check between steps, so an HTTP request already
		 * under way still finishes but its results are not reported.
		 */
		public void cancel() {
			cancelled = true;
			if (listener != null)
				listener.stop();
		}

		@Override
		public void run() {
			resultCount = 0;
			searching = true;
			// The page is captured once so a later change to page does not alter this request.
			int currentPage = page;

			String uri = buildSearchUrl(query, currentPage, 30);
			JSONObject jsonObj = fetchJson(uri);

			// onPageStart fires even when the fetch failed; onSearchDone then reports 0 added.
			if (null != listener && !cancelled)
				listener.onPageStart(currentPage, totalPages);

			int added = 0;
			if (null != jsonObj && !cancelled) {
				added = parseResults(jsonObj);
			}			

			if (null != listener && !cancelled)
				listener.onSearchDone(added);
			
			// A search that a newer one replaced leaves the flag to the newer one.
			if (searchThread == this)
				searching = false;		
		}
		
		/**
		 * resultCount becomes the number of photos in this page, not the total, and totalPages
		 * comes from the response. Photos that fail to parse are skipped. Any other exception ends
		 * parsing and returns the count so far.
		 */
		private int parseResults(JSONObject json) {
			if (null == json)
				return 0;
			
			int added = 0;
			
			try {
				JSONObject photos = json.getJSONObject("photos");
				JSONArray photo = photos.getJSONArray("photo");
				resultCount = photo.length();
				totalPages = photos.getInt("pages");				
				
				int count = photo.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonObj = photo.getJSONObject(i);
					PhotoInfo data = parsePhoto(jsonObj);
					if (null != data)
					{
						String url = data.getLargeUrl();
						String thumb = data.getThumbUrl();
						// With no listener set, nothing is stored in urls.
						if (listener != null && !cancelled)
						{
							// The list is filled on the search thread while getUrl and getCount
							// read it from other threads, so it is synchronized.
							urls.add(url);
							added ++;
							listener.onItemAdded(thumb, url, urls.size());
						}
						
						//search cancelled
						if (cancelled)
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return added;
		}
	}

	private String query = null;
	private SearchThread searchThread = null;
		
	private boolean searching = false;
	private List<String> urls = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Returns null on any network or parse failure, or when stat is not "ok". The timeouts are 10
	 * seconds each, and the connection is disconnected whether reading succeeds or fails.
	 */
	private JSONObject fetchJson(String uri) {
		JSONObject jsonObj = null;
		
		try {
			URL url = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			connection.connect();
			
			StringBuilder response = new StringBuilder();
			try (BufferedReader in = new BufferedReader(
			        new InputStreamReader(
			        		connection.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null)
				    response.append(line);
			}
			finally {
				connection.disconnect();
			}
		
			jsonObj = new JSONObject(response.toString());
			String stat = jsonObj.getString("stat");
			if (!stat.equals("ok"))
				jsonObj = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}
	
	/**
	 * The query text is URI-encoded; page and size go through as given.
	 */
	private String buildSearchUrl(String query, int page, int size) {
		StringBuilder url = new StringBuilder(GameSettings.current().getSearchUrl());
		url.append("?method=flickr.photos.search");
		url.append("&api_key=YOUR_FLICKR_API_KEY");
		url.append("&safe_search=1");
		url.append("&content_type=7");
		url.append("&media=photos");
		url.append("&format=json");
		url.append("&nojsoncallback=1");
		url.append("&privacy_filter=1");
		url.append("&sort=interestingness-desc");
		url.append("&text=").append(Uri.encode(query));
		url.append("&per_page=").append(size);
		url.append("&page=").append(page);
		return url.toString();
	}
	
	/**
	 * Any missing or wrong-typed field makes the whole photo null so it is skipped.
	 */
	private PhotoInfo parsePhoto(JSONObject obj) {
		if (null == obj)
			return null;
		
		PhotoInfo photo = new PhotoInfo();
		try {
			photo.id = obj.getString("id");
			photo.secret = obj.getString("secret");
			photo.server = obj.getString("server");
			photo.farm = obj.getInt("farm");
			
		} catch (Exception e) {
			e.printStackTrace();
			photo = null;
		}
		
		return photo;
	}
	
	public GoogleImageSearcher() {
		// totalPages 0 makes loadPage refuse until the first response sets the real page count.
		page = 1;
		totalPages = 0;
	}
		
	@Override
	public String getUrl(int index) {
		// Locking the list makes the size check and the read one step against a concurrent add or
		// clear. An index past the end gives null.
		synchronized (urls) {
			return index < urls.size() ? urls.get(index) : null;
		}
	}

	@Override
	public int getCount() {
		return urls.size();
	}
		
	@Override
	public boolean isSearching() {
		return searching;
	}

	@Override
	public void search(String query) {
		// The old thread may still be running. Once searchThread points to the new thread, the old
		// one no longer clears searching.
		cancel();
		
		this.query = query;
		page = 1;
		totalPages = 0;
		urls.clear();
		
		searchThread = new SearchThread();
		searchThread.start();				
	}
	
	/**
	 * Fetches the next page of the same query, after the last one fetched, while one remains.
	 */
	@Override
	public boolean loadPage(int loaded) {
		// The argument is unused. With page 2, pageStep 1 and totalPages 3, page 3 is fetched;
		// from page 3, 3 + 1 > 3 refuses.
		if (searching || query == null || page + pageStep > totalPages)
			return false;
		searching = true;
		page += pageStep;
		searchThread = new SearchThread();
		searchThread.start();
		return true;
	}

	@Override
	public void cancel() {
		if (searchThread != null && searchThread.isAlive()) {
			searchThread.cancel();
		}
	}
	
	@Override
	public boolean isLoaded(int index) {
		// Always false, whatever the index.
		return false;
	}
}
