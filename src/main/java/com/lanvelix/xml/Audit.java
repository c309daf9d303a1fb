/*
 * Holds one audit record as ten public string fields. The no-argument constructor sets every field
 * to an empty string, so none is null until it is assigned. The other constructor copies its
 * arguments in parameter order.
 */
package com.lanvelix.xml;

public class Audit {
	public String ID;
	public String name;
	public String date_started;
	public String location_id;
	public String location;
	public String audit_groups;
	public String type;
	public String uses_tags;
	public String sublocation_id;
	public String sublocation;
	
	public Audit() {
		ID="";
		name="";
		date_started="";
		location_id="";
		location="";
		audit_groups="";
		type="";
		uses_tags="";
		sublocation_id="";
		sublocation="";
	}
	
	public Audit(String id, String name, String ds, String lid, String lname, String a_groups, String type, String uses_tags, String sub_lid, String sub_lname) {
		ID = id;
		this.name = name;
		date_started = ds;
		location_id=lid;
		location = lname;
		audit_groups = a_groups;
		this.type = type;
		this.uses_tags = uses_tags;
		sublocation_id = sub_lid;
		sublocation = sub_lname;
	}

}
