/*
 * Iterates over the entries of a string map, optionally skipping those whose key starts with "#".
 * It keeps one entry of look-ahead: current holds the next entry to return and hasMore says
 * whether one exists. The constructor and nextEntry both move past skipped entries before they
 * return.
 */
package com.ixratec.s3manager.misc;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class UncommentedEntryIterator implements Iterator {
	Iterator<Entry<String, String>> entries;
	Entry<String, String> current;
	boolean hasMore;
	boolean skipComments;

	public UncommentedEntryIterator(Set<Entry<String, String>> entries, boolean skipComments){
		current = null;
		hasMore = false;
		this.skipComments = skipComments; 
    	this.entries = entries.iterator();
    	while (this.entries.hasNext()) {
        	current = this.entries.next();
        	if (!skipComments || !current.getKey().startsWith("#")) {
        		hasMore=true;
        		break;
        	}
    	}
	}
	
	@Override
	public boolean hasNext() {
		return hasMore;
	}

	public Entry<String, String> nextEntry() {
    	// Returns null once the entries are used up, rather than throwing.
    	if (!hasNext()) return null;
    	Entry<String, String> ret = current;
    	hasMore=false;
    	while (entries.hasNext()) {
    		current = entries.next();
    		if (!skipComments || !current.getKey().startsWith("#")) {
        		hasMore=true;
    			break;						    			
    		}
    	}
		return ret;
	}

	
	@Override
	public void remove() {
	}

	@Override
	public Object next() {
		return nextEntry();
	}
	 
	
}
