/*
 * Holds a warehouse ID, location and group name as public strings, and constructors that are not
 * given a value set it to empty.
 */
package com.lanvelix.xml;

public class Warehouse {
	public String ID;
	public String location;
	public String group_name;
	
	public Warehouse() {
		ID="";
		location="";
		group_name="";
	}
	
	public Warehouse(String id, String w_location) {
		ID=id;
		location=w_location;
		group_name="";
	}

	public Warehouse(String id, String w_location, String g_name) {
		ID=id;
		location=w_location;
		group_name=g_name;
	}
}
