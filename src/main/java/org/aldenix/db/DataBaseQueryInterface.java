package org.aldenix.db;

import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

/**
 * Search front end. Max caps the hits, and each returned result has its own Close,
 * separate from this one.
 */
public interface DataBaseQueryInterface {
	 public void Close();

	 public QueryResultsInterface searchPosts(SearchQuery Query);

	 public QueryResultsInterface searchNetworks(String Terms,
			String SortField, boolean Subscribed, boolean NotSubscribed,
			boolean IsPublic, boolean IsPrivate, int Max, boolean Reverse,
			int MinPeerRank);

	 public QueryResultsInterface searchPublicPosts(String Terms,
			boolean Private, String SortField, int Max, boolean Reverse,
			int MinPeerRank, boolean HideOpened);

	 public QueryResultsInterface searchPeers(String Terms, String SortField,
			int Max, boolean Reverse, int MinPeerRank);

	 public QueryResultsInterface queryNetworkAuths(BBytes NetworkID);

	 public QueryResultsInterface queryMyNetworkAuths(String Terms, int MinPeerRank);
}
