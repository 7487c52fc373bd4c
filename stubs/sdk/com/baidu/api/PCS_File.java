// Stand-in for the Baidu PCS (net disk) file entry: name, path, size, folder flag and the
// download address on pcs.baidu.com (rest/2.0/pcs/file, method download).
package com.baidu.api;

public class PCS_File {
    private String name;
    private String path;
    private boolean isDir;
    long size = 0;

    public PCS_File(String name, String path, boolean isDir) {
        this.name = name;
        this.path = path;
        this.isDir = isDir;
    }

    public String GetFileName() {
        return name;
    }

    public String GetPath() {
        return path;
    }

    public long GetFileSize() {
        return size;
    }

    public boolean IsDir() {
        return isDir;
    }

    public String GetDownloadUrl() {
        return PCS.fileUrl("download", path);
    }
}
