/*
 * Abstract base that obliges subclasses to supply an integer option code.
 */
package com.solrodor.pmp.net;

import org.json.JSONObject;

public abstract class NetworkImpl{
	
	
	
	public final JSONObject getResponse(){
		
		return null;
	}
	
	
	protected abstract int option();
	
	

		
	
	
}
