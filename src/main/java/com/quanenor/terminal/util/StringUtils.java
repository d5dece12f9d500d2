package com.quanenor.terminal.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public class StringUtils {
	
	public static boolean equalsIgnoreCaseOrBothEmpty(String s1, String s2) {
		
		if( isNotEmpty(s1) && isNotEmpty(s2) ) {
			
			return s1.compareToIgnoreCase(s2) == 0;		
			
		}
		else if (isEmpty(s1) && isEmpty(s2)) {
			
			return true;
			
		}
		
		return false;
		
		
	}

    /**
     * Checks if a CharSequence is empty ("") or null.
     *
     * <pre>
     * StringUtils.isEmpty(null)      = true
     * StringUtils.isEmpty("")        = true
     * StringUtils.isEmpty(" ")       = false
     * StringUtils.isEmpty("bob")     = false
     * StringUtils.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Checks if a CharSequence is not empty ("") and not null.
     *
     * <pre>
     * StringUtils.isNotEmpty(null)      = false
     * StringUtils.isNotEmpty("")        = false
     * StringUtils.isNotEmpty(" ")       = true
     * StringUtils.isNotEmpty("bob")     = true
     * StringUtils.isNotEmpty("  bob  ") = true
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is not empty and not null
     */
    public static boolean isNotEmpty(final CharSequence cs) {
        return !isEmpty(cs);
    }
	
	
	 /**
     * Joins the non-null elements of the array, putting the separator after
     * every appended element that is not the last one in the array.
     *
     * @param separator  the separator to use, must not be null
     * @param array  the array of values to join together, must not be null
     * @param skipEmpty	whether empty (zero-length) elements should be skipped
     * @return the joined String
     */
    public static String joinArray(CharSequence separator,  String[] array, boolean skipEmpty) {
    	
        separator.getClass(); // fail fast if null
        array.getClass(); // fail fast if null

        StringBuilder buf = new StringBuilder();

		for (int i = 0; i < array.length; i++) {

			if (array[i] == null || (skipEmpty && array[i].length() == 0)) {

				continue;

			}

			buf.append(array[i]);

			if (i < array.length - 1) {

				buf.append(separator);

			}

		}

        return buf.toString();
    }
	
	
	
	
	 public static String joinIterable(CharSequence delimiter,
	        Iterable<? extends CharSequence> elements, boolean skipEmpty) {
	        delimiter.getClass(); // fail fast if null
	        elements.getClass(); // fail fast if null
	        StringBuilder builder = new StringBuilder();
	        Iterator<? extends CharSequence> iterator = elements.iterator();
	        while (iterator.hasNext()) {
	            CharSequence cs = iterator.next();
	            if(cs == null) continue;
	            if(skipEmpty && cs.length() == 0) continue;
	            builder.append(cs);
	            if (iterator.hasNext()) {
	              builder.append(delimiter);
	        	}
	    	}
	        return builder.toString();
	    }

    /**
     * Reads the whole stream as UTF-8 text, ending every line with "\n".
     * @param inputStream	Stream to be read in
     * @return	the complete text, or null on error
     */
    public static String readStream(InputStream inputStream) {

        StringBuilder buffer = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {

            InputStreamReader reader = new InputStreamReader(inputStream,"utf-8");
            bufferedReader = new BufferedReader(reader);

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                buffer.append(line + "\n");
            }

            bufferedReader.close();



        }
        catch(Exception e) {
            if (bufferedReader != null) {
                try { bufferedReader.close(); } catch (Exception ignored) { }
            }
            return null;
        }

        return buffer.toString();
    }

	
}
