/*
 * Keeps running sums of x, y, x² and xy, so each added point refits the line in constant time
 * without storing any points.
 */
package com.lanroto.SDK2;

/** Least-squares line fit, updated one point at a time. */
public class LinearRegression
{
	double			sumXX;
	double			sumX;
	double			sumXY;
	double			sumY;
	public double	intercept;
	public double	slope;
	public int		pointCount;
	
	public LinearRegression()
	{
		reset();
	}
	
	/**
	 * slope and intercept keep their old values until the next addPoint that returns true.
	 */
	public void reset()
	{
		sumXX = 0;
		sumX = 0;
		sumXY = 0;
		sumY = 0;
		pointCount = 0;
	}
	
	public boolean addPoint(double x, double y)
	{
		sumXX += x * x;
		sumX += x;
		++pointCount;
		sumXY += x * y;
		sumY += y;
		
		double sumXsqr = sumX * sumX;
		double denom = pointCount * sumXX - sumXsqr;
		// denom is zero while every x seen so far is equal, for example after one point or after
		// two points with the same x. In that case the previous slope and intercept are kept.
		if(denom == 0)
			return false;
		
		slope = (pointCount * sumXY - sumX * sumY) / denom;
		intercept = (-sumX * sumXY + sumXX * sumY) / denom;
		return true;
	}
}
