/*
 * Static checks for user-typed text, plus today's date as MM/dd/yyyy. Every check treats an empty
 * string as valid.
 */
package com.lanvelix.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateManager {
	
	
	// verify date is mm/dd/yyyy format
	
	public static boolean check_date(String in){
		// Checks the shape only: slashes at index 2 and 5, month 1 to 12, day 1 to 31 and year of
		// at least 1. Day is not checked against month, so "02/31/2020" returns true, while
		// "2/3/2020" fails the length test.
		int y,m,d;
		
		// return true if blank date
		if(in.equals("")) return true ;
		
		// validate length
		if(in.length()!=10){ return false;}
		
		// Validate the date
		if(in.charAt(2)!='/' ||in.charAt(5)!='/') return false;
		
		try{
			m= Integer.parseInt(in.substring(0,2));
			d= Integer.parseInt(in.substring(3,5));
			y= Integer.parseInt(in.substring(6));
		}
		catch(Exception e){return false;}
		
		// verify date range
		
		if(m<1 || m>12){return false;}
		if (d<1 || d>31) {return false;}
		

		if(y<1){ return false;}
		
		return true ;
	
	}

	
	
	// verify string is a number
	
	public static boolean check_num(String in){
		char c;
		
		if(in.equals("")){return true;}
		
		int dots=0;
		
		for (int a=0;a<in.length();a++){
			
			c=in.charAt(a);
			
			// Allows digits (48 to 57) and the dot (46) at most once. "1.5" passes, "1.2.3" fails
			// at the second dot, and "." alone passes.
			if((c<48||c>57) && c!=46) return false;
			if(c==46) dots++;
			if(dots>1) return false;
			
		}
		
		return true;
		
	}
	
	// verify string contains only digits
	
		public static boolean check_num2(String in){
			char c;
			
			if(in.equals("")){return true;}
			
			
			for (int a=0;a<in.length();a++){
				
				c=in.charAt(a);
				
				// Only the digits 0 to 9 pass, so signs and dots are rejected.
				if((c<48||c>57) ) return false;
				
				
			}
			return true;
			
		}
	
	// Return today's date
	public static String today() {
		Date curDate = new Date();
		// Uses the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		return format.format(curDate);
	}

}
