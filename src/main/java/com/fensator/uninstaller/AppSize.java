/*
 * Holds one app's cache, data and code sizes; totalSize is their sum, computed once in the
 * constructor, so later changes to the parts do not update it.
 */
package com.fensator.uninstaller;

public class AppSize {
	public AppSize(long cacheSize, long dataSize, long codeSize)
	{
		this.cacheSize=cacheSize;
		this.dataSize=dataSize;
		this.codeSize=codeSize;
		totalSize=cacheSize+dataSize+codeSize;
	}
	public long cacheSize;
	public long dataSize;
	public long codeSize;
	public long totalSize;
}
