package com.lanbetra.resource;

import java.net.URLConnection;

public class Mime
{
	// The MIME type from the file name's extension, e.g. "images/airplane.gif" gives "image/gif".
	public static String getMimeType(String path)
	{
		String type = URLConnection.getFileNameMap().getContentTypeFor(path);
		
		return type == null ? "application/octet-stream" : type;
	}
}
