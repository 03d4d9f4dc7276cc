/*
 * Holds the four per-vehicle tuning values of the localization algorithm. The no-argument
 * constructor leaves all of them at 0, which is also what SpLocalizationLib.getSettings returns
 * when the algorithm type is not INBLUE. SpLocalizationLib copies these values into an
 * IBLocSettings for IBSpLocalization and copies them back on read.
 */
package com.jallazo.inblue.splocalization.sdk;

public class LocSettings
{
	private float approachOffset = 0;

	private float leaveOffset = 0;

	private float ponderatorMin = 0;

	private float ponderatorMax = 0;

	public LocSettings()
	{
	}

	public LocSettings(float approachOffset, float leaveOffset, float ponderatorMin, float ponderatorMax)
	{
		this.approachOffset = approachOffset;
		this.leaveOffset = leaveOffset;
		this.ponderatorMin = ponderatorMin;
		this.ponderatorMax = ponderatorMax;
	}

	public void setApproachOffset(float approachOffset)
	{
		this.approachOffset = approachOffset;
	}

	public void setLeaveOffset(float leaveOffset)
	{
		this.leaveOffset = leaveOffset;
	}

	public void setPonderatorMin(float ponderatorMin)
	{
		this.ponderatorMin = ponderatorMin;
	}

	public void setPonderatorMax(float ponderatorMax)
	{
		this.ponderatorMax = ponderatorMax;
	}

	public float getApproachOffset()
	{
		return approachOffset;
	}

	public float getLeaveOffset()
	{
		return leaveOffset;
	}

	public float getPonderatorMax()
	{
		return ponderatorMax;
	}

	public float getPonderatorMin()
	{
		return ponderatorMin;
	}
}
