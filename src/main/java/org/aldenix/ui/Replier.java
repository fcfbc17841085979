/*
 * Builds reply text: a subject with "Re:" in front unless it already has one, and the original
 * body quoted under a header naming the sender.
 */
package org.aldenix.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Replier {
	
	public static String getSubjectReply(String sub){
		// The match is case-sensitive and anchored at the start, so "Re:x" comes back unchanged
		// while "RE: x" gets a second prefix.
		Pattern pattern = Pattern.compile("^Re:");
    	Matcher m = pattern.matcher(sub);
    	
    	if(m.find())
    		return sub;
    	else
    		return "Re: "+sub;
	}
	
	/** The subject without the "Re:" that getSubjectReply puts in front, so replies sort with their original. */
	public static String removeSubjectRe(String sub){
		return sub.replaceFirst("^Re:\\s*", "");
	}
	
	public static String getBodyReply(String m, String from){
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("> ---------------------------------\n");
		sb.append("> Message from: ");
		sb.append(from);
		sb.append("\n");
		sb.append("> ---------------------------------\n");
		
		// split drops trailing empty strings, so a body of "a\n\n" quotes only "> a".
		String[] lines = m.split("\n");		
		for(int c=0; c<lines.length; c++){
			sb.append("> ");
			sb.append(lines[c]);
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
}
