package uk.co.fenlafen.android.kiji.qtk.util;

import java.util.ArrayList;

/*
 * String utility methods, including joining arrays
 * of strings in forward or reverse order.
 */
public class StringHelpers {

	/**
	 * @param s   A string representing a number
	 * @return    true if s can be parsed to an integer
	 */
	public static boolean isInteger(String s) {  
	    try   
	    { 
	        Integer.parseInt(s);   
	    }
	    catch(NumberFormatException nfe)   
	    {   
	        return false;   
	    }
	    return true;
	}
	
    /**
     * Joins the elements of the provided array of strings into a single string
     * containing the provided list of elements in reverse order. 
     *
     * No separator is added to the end of the joined string.
     * 
     * @param array The array of strings to join together.
     * @param delimiter An element to insert between each element to join.
     * @return A string with the elements of the array joined together in reverse order.
     */
    public static String joinAndReverse(String[] array, String delimiter) {
        String s = "", d = "";            

        // Process array only if there are elements and a delimiter
        if (array != null) {
            if(array.length > 0) {
                if(delimiter != null) {
                    // array of strings to be joined
                    for (int i = array.length -1; i>=0; i--) {
                    	if(array[i] != null) {
                    		s += d + array[i];
                    		d = delimiter;                            	
                    	}
                    }
                } else {
                    // If the provided delimiter is 'null', no join
                }
            }
        }
        return s;
    }
    
    /**
     * Joins the elements of the provided array of strings into a single string
     * containing the provided list of elements.
     *
     * No separator is added to the end of the joined string.
     * 
     * @param array The array of strings to join together.
     * @param delimiter An element to insert between each element to join.
     * @return A string with the elements of the array joined together.
     */
    public static String join(ArrayList<String> array, String delimiter) {
    	String[] elements;
    	String result = null;
    	
		if(array != null) {
			elements = new String[0];
			elements = array.toArray(elements);
			result = join(elements, delimiter);
		}
    	return result;
    }

    /**
     * Joins the elements of the provided array of strings into a single string
     * containing the provided list of elements.
     *
     * No separator is added to the end of the joined string.
     * 
     * @param array The array of strings to join together.
     * @param delimiter An element to insert between each element to join.
     * @return A string with the elements of the array joined together.
     */
    public static String join(String[] array, String delimiter) {
        String s = "", d = "";            
	        
        // Process array only if there are elements and a delimiter
        if (array != null) {
           if(array.length > 0) {
                if(delimiter != null) {
                     // array of strings to be joined
                     for (String element : array) {
                    	 if(element != null) {
                    		 s += d + element;
                    		 d = delimiter;                            	
                    	 }
                     }
                } else {
                     // If the provided delimiter is 'null', no join
                }
            }
        }
        return s;
    }
}
