/*
 * Collects query parameters and renders them as base?key=value&..., encoded as UTF-8 form data;
 * without a base it yields just the query string.
 */
package unnamed;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder 
{
	private static final String TAG = UrlBuilder.class.getSimpleName();
	private String baseUrl = null;
	Map<String, String> params = new HashMap<String, String>();
	      
	UrlBuilder(){}
	
	public UrlBuilder(String base){ this.baseUrl = base; }
	  
	public UrlBuilder addParam(String key, String value)
	{
	  params.put(key, value);
	  return this;
	}
	
	@Override 
	public String toString()
	{
	  String result = null;
	  try
	  {
		  StringBuilder sb = new StringBuilder();
		  if (baseUrl != null && ! baseUrl.isEmpty())
			  sb.append(baseUrl).append("?");
		  
		  for(Map.Entry<String, String> entry : params.entrySet()) 
		  {
		    sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append("=")
		      .append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
		  } 
		  result = sb.toString();
	      // Drops the trailing "&"; with no params it drops the "?" instead. With neither,
	      // substring(0,-1) throws, the exception is logged and null is returned.
	      result = result.substring(0, result.length()-1);
	  }
	  catch (Exception e)
	  {
		  IdidHelper.logException(TAG, e);
	  }
	  return result;
	}
}
