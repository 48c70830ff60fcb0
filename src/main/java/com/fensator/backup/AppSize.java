/*
 * Holds an app's cache, data and code sizes, with totalSize fixed at their sum when constructed.
 */
package com.fensator.backup;

public class AppSize{
    public long cacheSize; 
    public long dataSize;
    public long codeSize;
    public long totalSize;
    public AppSize(long cache, long data, long code){
        this.cacheSize = cache;
        this.dataSize = data;
        this.codeSize = code;
        this.totalSize = this.cacheSize+this.dataSize+this.codeSize;
    }
}
