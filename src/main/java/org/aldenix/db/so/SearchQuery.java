/*
 * Collects the criteria for a Lucene search as public fields and turns them into a query string, a
 * Lucene Sort and a local sort name. Callers fill only the fields they need and leave the rest
 * null or false. buildQueryString2 starts with a document-type clause and appends one " AND "
 * clause for each set criterion, so unset criteria add nothing. getSort and getLocalPostSort both
 * read SortBy, and getSort also reads SortReverse. When DaysBack is set, buildQueryString2 writes
 * Fromdate, so building the query changes the object's state.
 */
package org.aldenix.db.so;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.utilities.BBytes;

/**
 * Search query object
 */
public class SearchQuery {
	
	public String QueryName;
	
	public int MaxResults = 1000;
	/**
	 * Field name to order by. getSort and getLocalPostSort compare it with equals against
	 * DataBaseLuceneIndexer constants, and null means ordering by post date.
	 */
	public String SortBy;
	/**
	 * Passed as the reverse flag of every SortField that getSort builds, so the default of true
	 * gives descending order, newest first for the date sort.
	 */
	public boolean SortReverse = true;
	
	/**
	 * Appended verbatim after " AND ". A value that contains OR is not bracketed here, so it
	 * should carry its own parentheses if it is meant to bind as one clause.
	 */
	public String AdvancedQueryString; // Lucene query language
	
	/**
	 * Network and PeerId are matched against their index fields by the hex string from
	 * toHexString.
	 */
	public BBytes Network; 
	public BBytes PeerId; 
	
	// Generalterms that should appear in any field
	public String Generalterms;
	
	// Terms that should only appear in a specific field
	public Map<String,String> Searchterms;
	
	/* Post Bools */
	// OR
	public Set<String> Ortruebools;
	// AND
	public Set<String> Andtruebools;
	
	// Search templates instead of posts
	public Boolean Template;
	
	// Numerics
	public Map<String,Long> Lessthan;
	/**
	 * Keys are raw index field names. Each entry becomes an inclusive range, so a Greaterthan
	 * value of 5 matches 5 and above, and a Lessthan bound is likewise included.
	 */
	public Map<String,Long> Greaterthan;
	
	/**
	 * Double versions of the ranges. The open end uses -Double.MAX_VALUE rather than
	 * Double.MIN_VALUE, because Double.MIN_VALUE is the smallest positive double, not the most
	 * negative one.
	 */
	public Map<String,Double> Dlessthan;
	public Map<String,Double> Dgreaterthan;
	
	/**
	 * Each non-null reference adds an AND clause on its own index field, matched by hex string,
	 * and a null reference adds no clause.
	 */
	public BBytes Refs0 = null;
	public BBytes Refs1 = null;
	public BBytes Refs2 = null;
	public BBytes UseTemplate = null;
	public BBytes Directref = null;
	
	// Reference filters, not used in the query string
	public boolean Excludefilesreferencedbyothers0 = false;
	public boolean Includefileswithreferences0 = false;
	public boolean Excludefilesreferencedbyothers1 = false;
	public boolean Includefileswithreferences1 = false;
	public boolean Excludefilesreferencedbyothers2 = false;
	public boolean Includefileswithreferences2 = false;
	
	/**
	 * When true, adds a clause that requires the local-file field to be 1.
	 */
	public boolean OnlyLocalFile = false;
	
	/* Special Rules */
	public Long Minpeerrank;
	
	/* Date */
	public Date Fromdate;
	/**
	 * Fromdate and Todate each add an inclusive range on the post date in epoch milliseconds, so
	 * setting both keeps only posts between them.
	 */
	public Date Todate;
	/**
	 * buildQueryString2 overwrites Fromdate with now minus this many days, so a Fromdate set
	 * earlier is replaced and stays replaced after the call.
	 */
	public Integer DaysBack; // if this is set, the fromdate is ignored
	
	/* Filters */
	public boolean HideOpened;
	
	
	/**
	 * Maps SortBy to one of three names. The post date constant gives LocalDate, peer rank gives
	 * PeerRank, and null also gives LocalDate. Any other value, including every string and numeric
	 * field, falls through to Post.
	 */
	public String getLocalPostSort(){
		if (SortBy!=null){
			if (SortBy.equals(DataBaseLuceneIndexer.POST_DATE)){
				return "LocalDate";
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_PEERRANK)){
				return "PeerRank";
			}else{
				return "Post";
			}
		}else{
			return "LocalDate";
		}
	}
	
	/**
	 * Builds a single-field Lucene Sort on SortBy and picks the SortField type per field. Peer
	 * rank, file size, the dates, the post number and the NUM fields sort as LONG, the DOUBLE
	 * fields as DOUBLE, and the text, comment, BOOL and TEMP fields as STRING. The chosen type has
	 * to match how the index stores each field for sorting to work.
	 */
	public Sort getSort(){
		if (SortBy!=null){
			if (SortBy.equals(DataBaseLuceneIndexer.POST_PEERNICK_STR)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_PEERNICK_STR, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_PEERRANK)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_PEERRANK, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_SUBJECT_STR)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_SUBJECT_STR, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_LOCAL_FILENAME_STR)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_LOCAL_FILENAME_STR, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_FILENAME_STR)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_FILENAME_STR, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_FILE_SIZE)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_FILE_SIZE, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_CDATE)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_CDATE, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_POSTNUM)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_POSTNUM, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DATE)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DATE, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM0)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM0, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM1)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM1, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM2)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM2, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM3)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM3, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM4)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM4, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM5)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM5, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM6)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM6, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM7)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM7, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM8)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM8, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_NUM9)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_NUM9, SortField.Type.LONG, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE0)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE0, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE1)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE1, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE2)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE2, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE3)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE3, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE4)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE4, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE5)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE5, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE6)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE6, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE7)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE7, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE8)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE8, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_DOUBLE9)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DOUBLE9, SortField.Type.DOUBLE, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_COMMENT)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_COMMENT, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING0)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING0, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING1)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING1, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING2)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING2, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING3)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING3, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING4)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING4, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING5)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING5, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING6)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING6, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_STRING7)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_STRING7, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL0)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL0, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL1)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL1, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL2)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL2, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL3)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL3, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL4)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL4, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL5)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL5, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL6)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL6, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL7)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL7, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL8)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL8, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_BOOL9)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_BOOL9, SortField.Type.STRING, SortReverse));
			}else if (SortBy.equals(DataBaseLuceneIndexer.POST_TEMP)){
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_TEMP, SortField.Type.STRING, SortReverse));
			}else{
				// unknown sort field, fall back to date
				return new Sort(new SortField(DataBaseLuceneIndexer.POST_DATE, SortField.Type.LONG, SortReverse));
			}
		}else{
			// With no SortBy, results sort by post date, the same as for an unrecognised name.
			return new Sort(new SortField(DataBaseLuceneIndexer.POST_DATE, SortField.Type.LONG, SortReverse));
		}
	}
	
	/**
	 * Builds the Lucene query text by appending " AND " clauses to a leading document-type clause,
	 * so each criterion narrows the match. That first clause is always present, so the string is
	 * never empty and every later clause can start with " AND " without a check. For example,
	 * Template null, HideOpened true and Network set give DOC_TYPE:POST_TYPE AND OPENED:0 AND
	 * NETID:<hex>, with the constants' values in place of their names.
	 */
	public String buildQueryString2(){
		StringBuilder qs = new StringBuilder();
		
		// Turns DaysBack into an absolute start date. The long literals force long arithmetic, so
		// 30 days becomes 30 × 86,400,000 = 2,592,000,000 ms, a value that would overflow an int.
		if (DaysBack!=null){
			long curtime = new Date().getTime();
			Fromdate = new Date( curtime - DaysBack.intValue() * 24L * 60L * 60L * 1000L );
		}
		
		// One matcher for runs of non-whitespace, reused through reset both to split the general
		// terms and to test whether Searchterms values are empty.
		Matcher m = Pattern.compile("(\\S+)").matcher("");
		
		// Type of post
		qs.append(DataBaseLuceneIndexer.DOC_TYPE); qs.append(":");
		// A null Template counts as false, so posts are searched unless Template is explicitly
		// true.
		if (Template!=null && Template){
			qs.append(DataBaseLuceneIndexer.TEMPLATE_TYPE);
		}else{
			qs.append(DataBaseLuceneIndexer.POST_TYPE);
		}
		
		// Requires the opened field to be 0.
		if (HideOpened){
			qs.append(" AND "); qs.append(DataBaseLuceneIndexer.POST_OPENED); qs.append(":0");
		}
		
		if (AdvancedQueryString != null){
			qs.append(" AND "); qs.append(AdvancedQueryString);
		}
		
		// Each whitespace-separated token gets its own bracketed OR group over fifteen fields, and
		// the groups are joined by AND. Every token must therefore match somewhere, but not
		// necessarily in the same field: "cat dog" gives one group for cat and one for dog. A
		// string of only whitespace adds nothing.
		if (Generalterms != null){
			// split into whitespace separated terms
			m.reset( Generalterms );
			while (m.find()){
				String gterm = m.group(1);
				
				qs.append(" AND ( "); // and one of the terms matches any field
				
				qs.append(DataBaseLuceneIndexer.POST_FILENAME); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_SUBJECT); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_COMMENT); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING0); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING1); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING2); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING3); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING4); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING5); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING6); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_STRING7); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_TEMPLATE_NAME); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_TEMPLATE_DESC); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
				qs.append(DataBaseLuceneIndexer.POST_TEMPLATE_FIELDS); qs.append(":"); qs.append(gterm);
					qs.append(" OR ");
					qs.append(DataBaseLuceneIndexer.POST_PEERNICK); qs.append(":"); qs.append(gterm);
				qs.append(" )");
			}
		}
		
		if (Network!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_NETID); qs.append(":"); qs.append(Network.toHexString());
		}
		if (PeerId!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_PEERID); qs.append(":"); qs.append(PeerId.toHexString());
		}
		
		// Keys go in as field names and values are appended whole, inner spaces included. A value
		// that is all whitespace is skipped because find() fails on it.
		if (Searchterms!=null){
			for ( Map.Entry<String,String> e : Searchterms.entrySet() ){
				// only add terms that contain something besides whitespace
				String val = e.getValue();
				m.reset( val ); 
				if (m.find()){
					qs.append(" AND ");
					qs.append(e.getKey());
					qs.append(":");
					qs.append(val);
				}
			}
		}
		
		// The size check keeps an empty set from producing " AND ()". Members are joined with OR
		// inside one group, so at least one named bool must be 1; for example, {a,b} gives " AND
		// (a:1 OR b:1)".
		if (Ortruebools!=null && Ortruebools.size()>0){
			qs.append(" AND (");
			boolean first = true;
			for ( String e : Ortruebools ){
				if (!first) qs.append(" OR ");
				first = false;
				qs.append(e);
				qs.append(":1");
			}
			qs.append(")");
		}
		
		// Each bool here adds its own AND clause, so all of them must be 1. An empty set adds
		// nothing.
		if (Andtruebools!=null){
			for ( String e : Andtruebools ){
				qs.append(" AND ");
				qs.append(e);
				qs.append(":1");
			}
		}
		
		// Lessthan {x=10} gives " AND x:[-9223372036854775808 TO 10]", an inclusive range whose
		// lower end is Long.MIN_VALUE.
		if (Lessthan!=null){
			for ( Map.Entry<String, Long> e : Lessthan.entrySet() ){
				qs.append(" AND ");
				
				qs.append(e.getKey());
				qs.append(":[");
				qs.append(Long.MIN_VALUE);
				qs.append(" TO ");
				qs.append(e.getValue());
				qs.append("]");
			}
		}
		
		// The open upper end is Long.MAX_VALUE, so a value of 5 gives [5 TO 9223372036854775807].
		if (Greaterthan!=null){
			for ( Map.Entry<String, Long> e : Greaterthan.entrySet() ){
				qs.append(" AND ");
				
				qs.append(e.getKey());
				qs.append(":[");
				qs.append(e.getValue());
				qs.append(" TO ");
				qs.append(Long.MAX_VALUE);
				qs.append("]");
			}
		}
		
		// StringBuilder prints the double bounds in Java's double notation, so the open end
		// appears as -1.7976931348623157E308.
		if (Dlessthan!=null){
			for ( Map.Entry<String, Double> e : Dlessthan.entrySet() ){
				qs.append(" AND ");
				qs.append(e.getKey());
				qs.append(":[");
				qs.append(-Double.MAX_VALUE);
				qs.append(" TO ");
				qs.append(e.getValue());
				qs.append("]");
			}
		}
		
		if (Dgreaterthan!=null){
			for ( Map.Entry<String, Double> e : Dgreaterthan.entrySet() ){
				qs.append(" AND ");
				qs.append(e.getKey());
				qs.append(":[");
				qs.append(e.getValue());
				qs.append(" TO ");
				qs.append(Double.MAX_VALUE);
				qs.append("]");
			}
		}
		
		if (Refs0!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_REF0); qs.append(":"); qs.append(Refs0.toHexString());
		}
		if (Refs1!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_REF1); qs.append(":"); qs.append(Refs1.toHexString());
		}
		if (Refs2!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_REF2); qs.append(":"); qs.append(Refs2.toHexString());
		}
		
		if (UseTemplate!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_USETEMPLATE); qs.append(":"); qs.append(UseTemplate.toHexString());
		}
		
		// The direct reference is matched against the file-reference field, again by hex string.
		if (Directref!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_FILEREF); qs.append(":"); qs.append(Directref.toHexString());
		}
		
		// Both date clauses can appear together and combine into the window from Fromdate to
		// Todate, with both ends inclusive. A Fromdate later than Todate matches nothing.
		if (Fromdate!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_DATE);
			qs.append(":[");
			qs.append(Fromdate.getTime());
			qs.append(" TO ");
			qs.append(Long.MAX_VALUE);
			qs.append("]");
		}
		// Todate's lower end is 0, the epoch, so posts with negative timestamps are not matched.
		if (Todate!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_DATE);
			qs.append(":[");
			qs.append(0);
			qs.append(" TO ");
			qs.append(Todate.getTime());
			qs.append("]");
		}
		
		// Minpeerrank is an inclusive floor on peer rank, with Long.MAX_VALUE as the open top.
		if (Minpeerrank!=null){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_PEERRANK);
			qs.append(":[");
			qs.append(Minpeerrank);
			qs.append(" TO ");
			qs.append(Long.MAX_VALUE);
			qs.append("]");
		}
		
		if (OnlyLocalFile){
			qs.append(" AND ");
			qs.append(DataBaseLuceneIndexer.POST_LOCALFILE); 
			qs.append(":1");
		}
		
		return qs.toString();
	}
	
}
