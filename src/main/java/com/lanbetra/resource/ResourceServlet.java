/*
 * Serves the bytes of a web application resource as the HTTP response, and GET is handled the same
 * way as POST. For each request, the path, content type and expiry in seconds come from the
 * servlet's init parameters if set, otherwise from the raw query string. If the path is still
 * empty, the servlet path is used, and an empty type is looked up from the path. A path taken this
 * way is opened only if it passes a segment check. If the expiry parses to a positive number,
 * caching headers are set before the body is copied, and a resource that cannot be opened gives a
 * 404.
 */
package com.lanbetra.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceServlet extends HttpServlet
{
	/**
	 * Set in init, and doPost uses it to open resources, so init must run before any request.
	 */
	private ServletContext context;
	private String separator = "/";
	private String root      = ".";
	
	private static final String VERSION = "ver. 1.3";
	private static final String CPR     = "&copy; <a href=\"mailto:info@vendor.example\">Vendor</a> ";
	
	// init-params
	
	private static final String EXPIRES = "expires";
	/**
	 * Each key names an init parameter and, with "=" appended, a query-string key.
	 */
	private static final String PATH    = "path";
	private static final String TYPE    = "type";
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init (config);
		
		context = config.getServletContext();
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException
	{
		doPost(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException
	{	
		String path;
		String type;
		String expires;
		String query;
		
		if ((query = request.getQueryString()) == null)
		{
			query = "";
		}
		
		// Maybe the user wants to set the path, type and expiry in init-params
		
		path    = getInitParameter(PATH);
		type    = getInitParameter(TYPE);
		expires = getInitParameter(EXPIRES);
		
		// Set whenever the path init parameter is absent, so a path that falls back to the servlet
		// path is checked too.
		boolean pathFromQuery = false;
		
		if (path == null)
		{
			path = getFromQuery(query, PATH + "=");
			pathFromQuery = true;
		}
		
		if (type == null)
		{
			type = getFromQuery(query, TYPE + "=");
		}
		
		if (expires == null)
		{
			expires = getFromQuery(query, EXPIRES+"=");
		}
		
		// if this still fails, get the servlet path
		
		if (path.length() == 0)
		{
			path = request.getServletPath();	
		}
		
		if (path == null)
		{
			System.out.println("Resource servlet: could not get a path");
		}

		if (path.length() == 0)
		{
			System.out.println("Resource servlet: could not get a path");
		}
		 
		if (type.length() == 0)
		{
			type = Mime.getMimeType(path);
		}
		
		// this should be e.g. images/airplane.gif.

		InputStream resource = null;
		
		// A path fixed by an init parameter skips the check, and a path that fails it leaves
		// resource null, which gives a 404.
		if (!pathFromQuery || isPublicResourcePath(path))
		{
			resource = context.getResourceAsStream(path);
		}
		
		if (resource != null)
		{	
			try
			{
				response.setContentType(type);
				
				if (expires != null)
				{
					// Stays -1 when the text is not a number, and zero or negative values add no
					// headers. For example, "3600" sets Expires to now plus 3,600,000 ms and
					// max-age=3600.
					long seconds = -1; // no expiry headers
					
					try
					{
						seconds = Long.parseLong(expires);
					}
					catch (Exception e)
					{
						seconds = -1;
					}
					
					if (seconds > 0)
					{
						response.setDateHeader("Expires", new Date().getTime()+(seconds*1000));
						response.setHeader("Cache-Control", "max-age="+seconds);
					}
				}
			
				OutputStream out = response.getOutputStream();
				
				int b;
				
				while ((b = resource.read()) != -1)
				{
					out.write(b);
				}
				out.flush();
				out.close();
			}
			finally
			{
				// Runs even if writing the response throws, so the resource stream is closed
				// either way.
				resource.close();
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	// Helper methods
	
	private boolean isPublicResourcePath(String path)
	{
		// Backslashes count as separators. Any ".." segment is rejected, and the first non-empty
		// segment other than "." must not be WEB-INF or META-INF, ignoring case and spaces, so
		// "/./web-inf/x" is rejected.
		String[] segments = path.replace('\\', '/').split("/");
		boolean first = true;
		
		for (String segment : segments)
		{
			if (segment.equals(".."))
			{
				return false;
			}
			if (first && segment.length() > 0 && !segment.equals("."))
			{
				String name = segment.trim();
				if (name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF"))
				{
					return false;
				}
				first = false;
			}
		}
		return true;
	}
	
	/**
	 * Returns an empty string, never null, when the query is null or lacks the key. The key is
	 * matched anywhere in the query text, not only at a parameter boundary.
	 */
	private String getFromQuery(String query, String key)
	{
		if (query == null)
		{
			return "";
		}
		
		int index;
		
		if ((index = query.indexOf(key)) < 0)
		{
			return "";
		}
		
		// The first occurrence of the key is used, and its value runs up to the next '&' or the
		// end. Only then is the value decoded, so "%26" stays in it and "%2E%2E%2F" reaches the
		// path check as "../".
		query = query.substring(index + key.length());
		
		if ((index = query.indexOf("&")) < 0)
		{
			return decode(query);
		}
		
		return decode(query.substring(0, index));
	}
	/**
	 * Turns '+' into a space and "%" plus up to two hex digits into the char with that value.
	 * Other characters are copied unchanged.
	 */
	private String decode(String query)
	{
		StringBuffer buffer = new StringBuffer(0);
		
		for (int i=0; i<query.length(); i++)
		{
			char c = query.charAt(i);
			
			if (c == '+')
			{
				buffer.append(' ');
			}
			else if (c == '%')
			{
				char d = 0;
				for (int j=0; j<2 && i+1<query.length(); j++)
				{
					// Shifts the digits read so far one hex place. For "%2F" this gives 2, then
					// 2*16+15 = 47, which is '/'.
					d *= 16;
					i++;
					char k = query.charAt(i);
					
					if (( k >= '0' ) && ( k <='9' ))
					{
						d += (k-'0');
					}
					else if (((k >= 'A') && (k <= 'F')) || ((k >= 'a') && (k <= 'f')))
					{
						// hex digit value, either case
						switch (k)
						{
							case('A'):
								d += 10;
								break;
							case('a'):
								d += 10;
								break;
							case('B'):
								d += 11;
								break;
							case('b'):
								d += 11;
								break;
							case('C'):
								d += 12;
								break;
							case('c'):
								d += 12;
								break;
							case('D'):
								d += 13;
								break;
							case('d'):
								d += 13;
								break;	
							case('E'):
								d += 14;
								break;
							case('e'):
								d += 14;
								break;
							case('F'):
								d += 15;
								break;
							case('f'):
								d += 15;
								break;
						}
					}
					else
					{
						break;
					}
				}
				buffer.append(d);
			}
			else
			{
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Returns fixed descriptive text and reads no request or configuration.
	 */
	public String getServletInfo()
	{
		return "A ResourceServlet servlet (c) Vendor  mailto: info@vendor.example";
	}
}
