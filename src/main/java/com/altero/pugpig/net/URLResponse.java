/*
 * A small value holding a fetch's content type and status, made by Document after each fetch and
 * handed to the type delegate.
 */
package com.altero.pugpig.net;

public class URLResponse
{
	public Object initWithMIMEType(String mimeType, int statusCode)
	{
		// Parameters such as "; charset=utf-8" are dropped.
		this.mimeType = (mimeType != null) ? mimeType.split(";")[0].trim() : null;
		this.statusCode = statusCode;
		return this;
	}

	/**
	 * The content type without parameters, null when unknown.
	 */
	public String MIMEType()
	{
		return mimeType;
	}

	/**
	 * The HTTP status; 200 for a URL that is not HTTP.
	 */
	public int statusCode()
	{
		return statusCode;
	}

	protected String mimeType;
	protected int statusCode;
}
