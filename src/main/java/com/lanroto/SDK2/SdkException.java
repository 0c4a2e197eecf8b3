/*
 * Checked exception type for SDK errors, with or without a message.
 */
package com.lanroto.SDK2;

public class SdkException
	extends Exception
{
	public SdkException() {}
	
	public SdkException(String text)
	{
		super(text);
	}
}
