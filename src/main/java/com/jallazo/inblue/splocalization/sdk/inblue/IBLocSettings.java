package com.jallazo.inblue.splocalization.sdk.inblue;

/**
 * Settings of the INBLUE localization algorithm for one vehicle, mirrored by the public LocSettings.
 */
public class IBLocSettings
{
	private final float approachOffset;

	private final float leaveOffset;

	private final float ponderatorMin;

	private final float ponderatorMax;

	public IBLocSettings(float approachOffset, float leaveOffset, float ponderatorMin, float ponderatorMax)
	{
		this.approachOffset = approachOffset;
		this.leaveOffset = leaveOffset;
		this.ponderatorMin = ponderatorMin;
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

	public float getPonderatorMin()
	{
		return ponderatorMin;
	}

	public float getPonderatorMax()
	{
		return ponderatorMax;
	}
}
