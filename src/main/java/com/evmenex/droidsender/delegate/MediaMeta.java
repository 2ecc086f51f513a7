package com.evmenex.droidsender.delegate;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class MediaMeta {
	private native Object pat(String p0, int p1);

	public static native ArrayList<String> ge();
	
	// Replaces the basic HTML entities with their characters
	public static String unescapeHtml(String str) {
		// Order matters: "&amp;" is replaced after "&lt;", "&quot;" and "&gt;", so "&amp;lt;"
		// stays "&lt;". "&nbsp;" comes later, so "&amp;nbsp;" becomes a space.
		String[] pat = {"&lt;", "&quot;", "&gt;", "&amp;", "&nbsp;"};
		String[] mea = {"<", "\"", ">", "&" , " "};
		for(int i = 0; i < pat.length && i < mea.length; i++)
		{
			if(str.contains(pat[i]))
				str = str.replaceAll(Pattern.quote(pat[i]), mea[i]);
		}
		
		return str;
	}
	
	// Decodes GBK bytes and unescapes HTML entities; returns "" on failure
	public static String gtu(byte[] baText)
	{
		if(baText == null) return "";

		try {
			String decodeText = new String(baText, "GBK");
			decodeText = unescapeHtml(decodeText);
			return decodeText;
		} catch (UnsupportedEncodingException e) {
	    	return "";
		}
	}	
}
