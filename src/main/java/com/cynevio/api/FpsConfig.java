/*
 * Holds noOfFinger and timeOut, set by the two-argument constructor or the setters with no checks;
 * the empty constructor leaves both 0.
 */
package com.cynevio.api;

public	class FpsConfig 
{
	int noOfFinger;
	byte timeOut;
	public FpsConfig() {
	}
	
	public FpsConfig(int iNoOfFinger, byte byTimeOut) {
		this.noOfFinger = iNoOfFinger;
		this.timeOut = byTimeOut;
	}
	
	public int getNoOfFinger() {
		return noOfFinger;
	}
	public byte getTimeOut() {
		return timeOut;
	}
	public void setNoOfFinger(int iNoOfFinger) {
		this.noOfFinger = iNoOfFinger;
	}
	public void setTimeOut(byte byTimeOut) {
		this.timeOut = byTimeOut;
	}
}
