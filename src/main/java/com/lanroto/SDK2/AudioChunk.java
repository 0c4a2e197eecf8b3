/*
 * Holds a block of 16-bit audio samples with the start and end times, in milliseconds, that the
 * block covers.
 */
package com.lanroto.SDK2;

class AudioChunk
{
	long				startMs;
	long				endMs;
	short[]				samples;
	
	public AudioChunk(long startMs, long endMs, short[] samples)
	{
		this.startMs = startMs;
		this.endMs = endMs;
		this.samples = samples;
	}
}
