package com.valbetro.qo.web;

/**
 * One counter of MonCtrl (written from its callers): hits and the time of the last hit,
 * the markers of the last debug dump, and a stored value with the time it was set.
 */
public class MonStat
{
	public long count;
	public long lastTime;
	public long lastDebugCount;
	public long lastDebugTime;
	public Object value;
	public long valueTime;

	public MonStat(long count,long time)
	{
		this.count=count;
		this.lastTime=time;
		this.lastDebugTime=time;
		this.valueTime=time;
	}
}
