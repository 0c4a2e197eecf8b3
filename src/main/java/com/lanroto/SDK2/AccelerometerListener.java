/*
 * Collects accelerometer readings as SensorSample objects tied to this listener, each holding its
 * time in milliseconds, the three raw axes, the vector length and a deviation flag. Accuracy
 * changes are ignored.
 */
package com.lanroto.SDK2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.LinkedList;

class AccelerometerListener implements SensorEventListener
{
	final AudioRouter			audioRouter;
	LinkedList<SensorSample>	samples;
	double						sum;
	int							count;
	
	AccelerometerListener(AudioRouter audioRouter)
	{
		this.audioRouter = audioRouter;
		samples = new LinkedList<SensorSample>();
		sum = 0;
		count = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/** Records each reading's magnitude and whether it deviates from the running mean. */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Event timestamps are in nanoseconds, so dividing by 1,000,000 gives milliseconds:
		// 5,000,000,000 ns becomes 5000 ms.
		long time = event.timestamp / 1000000L;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float norm = (float)Math.sqrt(x*x + y*y + z*z);
		
		// The mean already includes the current reading, so the first sample is never flagged,
		// because its deviation from itself is 0.
		sum += norm;
		++count;
		samples.addLast(new SensorSample(
				this,
				time,
				norm,
				Math.abs(norm - sum / count) > 2.,
				x,
				y,
				z));
	}
}
