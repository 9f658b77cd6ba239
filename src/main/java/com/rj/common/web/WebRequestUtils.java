package com.rj.common.web;

import com.prisator.StringUtils;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.Cookie;

import lombok.SneakyThrows;

public class WebRequestUtils {
	
	/**
	 * Parse query string into the HashMap.
	 * @param queryString pairs separated by "&amp;", key and value separated by ":"
	 * @return the decoded pairs
	 */
	@SneakyThrows
	public static HashMap<String,String> parseQueryString(String queryString){
		HashMap<String,String> requestData = new HashMap<String,String>();
		//parse query string:
		if (queryString != null){
			String [] pairs = StringUtils.tokenize(queryString,"&");
			for (String pairS: pairs){
				//to parse key value, we should separate by the first colon
				//because the value could contain more colons.
				String [] pair = StringUtils.split(pairS,":",2);
				if (pair.length == 2){
					String value = pair[1];
					if (value != null){
						value = URLDecoder.decode(value,"UTF-8");
					}
					requestData.put(pair[0],value);
				}
			}
		}
		
		return requestData;
	}
	
	/**
	 * Searches for Cookie with specified name;
	 * @param cookies cookies to search, may be null
	 * @param cookieName name compared ignoring case
	 * @return the last matching cookie, or null
	 */
	public static Cookie findCookie(Cookie []cookies,String cookieName){
		Cookie result = null;
		if (cookies != null){
			// The loop does not stop at the first match, so the last matching cookie wins.
			for (Cookie cookie:cookies) {
				String name = cookie.getName();
				if (name.compareToIgnoreCase(cookieName)==0){
					result = cookie;
				}
			}
		}
		
		return result;
	}
}
