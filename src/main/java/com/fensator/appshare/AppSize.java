/*
 * Holds an app's cache, data and code sizes; totalSize is summed once in the constructor and not
 * recomputed later.
 */
package com.fensator.appshare;

public class AppSize{
    
    public long cacheSize;
    public long dataSize;
    public long codeSize;
    public long totalSize;
    public AppSize(long cacheSize,long dataSize,long codeSize){
        this.cacheSize = cacheSize;
        this.dataSize = dataSize;
        this.codeSize = codeSize;
        totalSize = this.cacheSize + this.dataSize + this.codeSize ;
    }
}
