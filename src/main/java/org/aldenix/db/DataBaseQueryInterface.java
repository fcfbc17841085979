package org.aldenix.db;

import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

/**
 * Search front end. Limit and Offset page the hits, and each returned result has its own Close,
 * separate from this one.
 */
public interface DataBaseQueryInterface {
	 public void Close();

	 public QueryResultsInterface searchPosts(SearchQuery Query);

	 public QueryResultsInterface searchNetworks(String Group,
			String Keywords, boolean ShowPublic, boolean ShowExcluded,
			boolean ShowHoles, boolean ShowOwn, int Limit, boolean ForUpgrade,
			int Offset);

	 public QueryResultsInterface searchPublicPosts(String Group,
			boolean ForUpgrade, String Keywords, int Limit, boolean ShowOwn,
			int Offset, boolean OwnPublic);

	 public QueryResultsInterface searchPeers(String Group, String Keywords,
			int Limit, boolean ForUpgrade, int Offset);

	 public QueryResultsInterface queryNetworkAuths(BBytes NetworkID);

	 public QueryResultsInterface queryMyNetworkAuths(String Group, int Limit);
}
