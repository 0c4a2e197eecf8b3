/*
 * Reads audio from an AudioRecord on each periodic notification and keeps only the newest
 * maxBuffers blocks. Each block is stamped with times derived from baseTime and the running sample
 * count. concatBuffers flattens the kept blocks into one byte array.
 */
package com.lanroto.SDK2;

import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.LinkedList;

class AudioRecordListener implements AudioRecord.OnRecordPositionUpdateListener
{
	LinkedList<AudioChunk>	buffers = new LinkedList<AudioChunk>();
	int						bufferSize;
	int						windowSize;
	int						maxBuffers;
	int						sampleOffset = 0;
	int						sampleRate;
	long					baseTime;
	
	AudioRecordListener(int sampleRate, int maxBuffers)
	{
		this.sampleRate = sampleRate;
		this.maxBuffers = maxBuffers;
		// Each block is a tenth of a second: at 44100 Hz that is 4410 samples, which makes
		// windowSize 17640.
		bufferSize = (int)(.1 * sampleRate);
		windowSize = 4 * bufferSize;
	}
	
	protected byte[] concatBuffers()
	{
		int bufferLen = 0;
		for(AudioChunk el : buffers)
			bufferLen += 2 * el.samples.length;
		
		// Each sample takes two bytes, which ByteBuffer writes in its default big-endian order.
		ByteBuffer buffer = ByteBuffer.allocate(bufferLen);
		for(AudioChunk el : buffers)
			for(short sample : el.samples)
				buffer.putShort(sample);
		
		return buffer.array();
	}
	
	@Override
	public void onMarkerReached(AudioRecord inputDevice) {}
	
	@Override
	public void onPeriodicNotification(AudioRecord inputDevice)
	{
		short[] chunk = new short[bufferSize];
		int numRead = inputDevice.read(chunk, 0, bufferSize);
		// Times come from the count of samples read, not from the clock. At 8000 Hz, an offset of
		// 1600 samples maps to baseTime + 200 ms.
		buffers.addLast(new AudioChunk(
				baseTime + sampleOffset * 1000L / sampleRate,
				baseTime + (sampleOffset + numRead) * 1000L / sampleRate,
				chunk));
		
		while(buffers.size() > maxBuffers)
			buffers.removeFirst();
		
		sampleOffset += numRead;
	}
}
