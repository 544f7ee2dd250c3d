/*
 * Names the navigation events as string constants whose values match their own names. The event
 * handlers and callers refer to them by field rather than by literal, and GoChatHandler dispatches
 * GO_LOGIN through one. Fields declared in an interface are implicitly public, static and final,
 * so these cannot be reassigned even though final is not written. Events are matched by these
 * string values, so two constants must not share a value, or one name would stand for both.
 * Renaming a value without updating whatever registers its handler would leave the event
 * unhandled.
 */
package com.ixvito.mtho2o.user.event;

public interface ViewEvents {
	 
	public static String SEARCH_HOUSE  			    = "SEARCH_HOUSE";
	public static String GO_LOGIN  				    = "GO_LOGIN";
	public static String GO_REGISTER  				= "GO_REGISTER";
	public static String GO_FIND_PASSWORD  			= "GO_FIND_PASSWORD";
	public static String GO_INVITE_CODE  			= "GO_INVITE_CODE";
	public static String GO_MAPSEARCH  				= "GO_MAPSEARCH";
	public static String GO_HOME  				 	= "GO_HOME";
	public static String GO_PROPERTY  				= "GO_PROPERTY";
	public static String GO_PROPERTY_LIST  			= "GO_PROPERTY_LIST";
	public static String GO_CHANGE_PASSWORD		    = "GO_CHANGE_PASSWORD";	
	public static String GO_IMAGEVIEWER  			= "GO_IMAGEVIEWER";
	public static String GO_ENTRUST_DETAIL  		= "GO_ENTRUST_DETAIL";
	public static String GO_AGENT_SELECTION  		= "GO_AGENT_SELECTION";
	public static String GO_APPOINTMENT  			= "GO_APPOINTMENT";
	public static String GO_ENTRUST_ADD_PIC  		= "GO_ENTRUST_ADD_PIC";
	public static String GO_ENTRUST_APPLY_SUCCESS   = "GO_ENTRUST_APPLY_SUCCESS";
	public static String GO_SECOND_PROPERTY  		= "GO_SECOND_PROPERTY";
	public static String GO_CHAT  				    = "GO_CHAT";
	/**
	 * GET_LOCATION is the only name here without the GO_ prefix, but its value still equals its
	 * name like the rest.
	 */
	public static String GET_LOCATION  				= "GET_LOCATION";
	public static String GO_MESSAGE_SETTING  		= "GO_MESSAGE_SETTING";
	public static String GO_SETTING  				= "GO_SETTING";
	public static String GO_ADD_ENTRUST_RATE  		= "GO_ADD_ENTRUST_RATE";
	public static String GO_SELL_APPLY  			= "GO_SELL_APPLY";
	public static String GO_APPOINTMENT_RECORD  	= "GO_APPOINTMENT_RECORD";
	public static String GO_APPOINTMENT_DETAIL  	= "GO_APPOINTMENT_DETAIL";
	public static String GO_THIRDPATH_MAP  			= "GO_THIRDPATH_MAP";
	public static String GO_MY_SAVE_PROP  			= "GO_MY_SAVE_PROP";
	public static String GO_UPDATE_COUNSELOR_CAUSE  = "GO_UPDATE_COUNSELOR_CAUSE";
	public static String GO_ENTRUST_CANCELED_DETAIL = "GO_ENTRUST_CANCELED_DETAIL";
	public static String GO_ENTRUST_LIST  			= "GO_ENTRUST_LIST";
	
	
	
}
