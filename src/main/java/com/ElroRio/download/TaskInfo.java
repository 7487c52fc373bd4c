/*
 * Holds one download task's settings and progress, and saves itself through TaskDao whenever its
 * state changes. Progress is tracked per block of blockLength bytes. The inner BlockMap keeps one
 * 0/1 flag per block, and the blocks string is the JSON copy of those flags that gets written to
 * the database. BlockMap builds HttpRange objects that describe the byte spans still to fetch. As
 * bytes arrive, advance marks finished blocks, which saves the map and updates the row. The
 * TaskDao singleton is read when each TaskInfo is created, so TaskDao.init must have run first.
 */
package com.ElroRio.download;

import android.text.TextUtils;

import com.ElroRio.util.DateUtil;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TaskInfo {

    private String taskId;
    private long id;
    /**
     * Empty rather than null by default, which the incomplete-task query counts as a top-level
     * task.
     */
    private String parentTaskId = "";

    private String url;

    private String folder;
    private int fileCount = 1;
    private String fileName;
    private String thumbPath;

    private long fileLength = 0;
    private String startTime;
    private String endTime;
    private int complete = 0;

    private int blockLength = 0;
    private int blockCount = 1;
    private String blocks;

    /**
     * Parsed form of blocks; it is null after markComplete or reset, and getBlocks then keeps the
     * stored string unchanged.
     */
    private TaskInfo.BlockMap blockInfo;
    private int state = 1;

    private TaskDao taskDao = TaskDao.getInstance();

    private TaskInfo.BlockMap initBlocks(int count) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; i++) {
            array.put(0);
        }
        // blocks must be set before BlockMap is constructed, because its constructor parses this
        // string; for count 3 the string is "[0,0,0]", which gives flags {0,0,0}.
        this.blocks = array.toString();
        return new TaskInfo.BlockMap();
    }

    public long getId() {
        return id;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBlockLength(int pieceSize) {
        this.blockLength = pieceSize;
    }

    public void initFileLength(long length) {
        this.fileLength = length;

        // Blocks are laid out only when there is no map or it is empty, so a resumed task keeps
        // its recorded progress.
        if (blockInfo == null || blockInfo.bits.length == 0) {
            // Ceiling of length / 16384: a length of 40000 gives 39999 / 16384 + 1 = 3 blocks, and
            // a length of 16384 gives exactly 1.
            int blockCount = (int) ((getFileLength() - 1) / 16384 + 1);
            setBlockLength(16384);
            setBlockCount(blockCount);
        }

        // Saves the new length and block layout straight away.
        update();
    }

    public String getUrl() {
        return url;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
        // Discards any existing progress and starts every block at 0.
        this.blockInfo = initBlocks(blockCount);
        this.blocks = blockInfo.toString();
    }

    public String getFolder() {
        return folder;
    }

    public void setFileName(String name) {
        this.fileName = name;

    }

    public void markBlockDone(int curBlock) {
        BlockMap map = getBlockInfo();
        if (map != null) {
            // Does nothing when the map is null, as it is after markComplete or reset.
            map.markBlock(curBlock);
        }
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFileName() {
        return fileName;
    }

    public void setStartTime(String time) {
        startTime = time;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    void setBlocks(String blocks) {
        this.blocks = blocks;
        // Parses the given JSON into a fresh map; an empty string gives a map with no blocks.
        this.blockInfo = new TaskInfo.BlockMap();
    }

    public String getEndTime() {
        return endTime;
    }

    public int getComplete() {
        return complete;
    }

    public int getBlockLength() {
        return blockLength;
    }

    public int getBlockCount() {
        return blockCount;
    }

    String getBlocks() {
        if (blockInfo != null) {
            // Re-serializes the live map so that the string TaskDao writes reflects the latest
            // marked blocks.
            this.blocks = blockInfo.toString();
        }
        return blocks;
    }

    public BlockMap getBlockInfo() {
        return blockInfo;
    }

    public void markComplete() {
        this.complete = 1;
        // With the map dropped, getBlocks keeps the empty string, so the stored row loses its
        // block flags once complete is 1.
        this.blockInfo = null;
        this.blocks = "";
        this.endTime = DateUtil.formatDateTime(new Date());
        Logger.verbose(this, toString());
        update();
    }

    public void insert() {
        // Stores the row id returned by TaskDao.insert, which update later uses to find the row;
        // -1 means the insert failed.
        this.id = taskDao.insert(this);
    }

    public void update() {
        taskDao.update(this);
    }

    public void reset() {
        // With the map cleared, the next initFileLength lays out blocks again from the new length.
        this.blockInfo = null;
        this.blocks = "";
        this.complete = 0;
        this.fileLength = 0;
        update();
    }

    @Override
    public String toString() {
        return "TaskInfo{" +
                "id=" + id +
                ", taskid='" + taskId + '\'' +
                ", parent_taskid='" + parentTaskId + '\'' +
                ", url='" + url + '\'' +
                ", folder='" + folder + '\'' +
                ", filecount=" + fileCount +
                ", filename='" + fileName + '\'' +
                ", thumbpath='" + thumbPath + '\'' +
                ", filelength=" + fileLength +
                ", starttime='" + startTime + '\'' +
                ", endtime='" + endTime + '\'' +
                ", complete=" + complete +
                ", blocklength=" + blockLength +
                ", blockcount=" + blockCount +
                ", blocks='" + blocks + '\'' +
                ", state='" + state + '\'' +
                "\n, blockinfo=" + blockInfo +
                '}';
    }

    /**
     * Inner class that reads fileLength and blockLength from the owning task; start and end are
     * inclusive byte offsets, and curBlock is the block that advance checks for completion next.
     */
    public class HttpRange {
        int start = 0, end = 0;
        private int curBlock = 0;

        public HttpRange() {
        }

        public String toRangeHeader() {
            String rangeHeader = "";
            // With fileLength 40000: 0..39999 gives no header, 16384..39999 gives "bytes=16384-",
            // and 0..16383 gives "bytes=0-16383".
            if (start == 0 && end == fileLength - 1) {
                //this is the whole file range
            } else if (start != 0 && end == fileLength - 1) {
                //this is a range from n to the end of the file
                rangeHeader = "bytes=" + start + "-";
            } else {
                //the range is in the middle
                rangeHeader = "bytes=" + start + "-" + end;
            }
            return rangeHeader;
        }

        /**
         * count is measured from start. The block's last byte is capped at the file's last byte.
         * Example: blockLength 16384, curBlock 0, gives upperBound 16383, done once that byte is
         * written (count 16384).
         */
        public void advance(int count) {
            // For a short last block: start 16384, curBlock 1 and fileLength 20000 give upperBound
            // min(19999, 32767) = 19999, so a count of 3616 completes it.
            int upperBound = (int) Math.min(fileLength - 1, blockLength * (curBlock + 1) - 1);
            if (start + count > upperBound) {
                markBlockDone(curBlock);
                update();
                // At most one block is marked per call; the next block is checked on a later call.
                curBlock++;
            }
        }

        public int getLength() {
            // The ends are inclusive, so 0..16383 gives 16384.
            return end - start + 1;
        }

        @Override
        public String toString() {
            return "HttpRange{" +
                    toRangeHeader() +
                    ", curBlock=" + curBlock +
                    '}';
        }
    }

    public class BlockMap {
        private int[] bits;

        /**
         * Reads the owning task's blocks string, so it must be built after that string is set; a
         * JSON parse error is only printed.
         */
        private BlockMap() {
            if (TextUtils.isEmpty(blocks)) {
                this.bits = new int[0];
            } else {
                try {
                    JSONArray arr = new JSONArray(blocks);
                    bits = new int[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        bits[i] = arr.optInt(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public long getDownloadedLength() {
            long length = 0;
            // Every block except the last counts as a full blockLength bytes.
            for (int i = 0; i < bits.length - 1; i++) {
                if (bits[i] == 1) {
                    //完整的那几个block
                    length += blockLength;
                }
            }
            // The last block adds the remainder: fileLength 40000, blockLength 16384 and flags
            // [1,0,1] give 16384 + 7232 = 23616.
            if (bits.length > 0 && bits[bits.length - 1] == 1) {
                //未成形的最后一个block
                length += fileLength % blockLength;
            }
            return length;
        }

        public void markBlock(int index) {
            // index must be within the block count; each mark saves and rewrites the whole task
            // row.
            bits[index] = 1;
            save();
        }

        /**
         * With flags [1,0,0,1,0], blockLength 16384 and fileLength 70000, the result is
         * 16384..49151 starting at block 1, and 65536..69999 starting at block 4, clipped to the
         * end of the file.
         */
        public List<HttpRange> getRanges() {
            List<HttpRange> ranges = new ArrayList<>();
            HttpRange range = null;
            // Runs of consecutive 0 blocks merge into one range, which closes at the next 1 block
            // or at the last block.
            for (int i = 0; i < bits.length; i++) {
                if (range == null) {
                    if (bits[i] == 0) {
                        range = new HttpRange();
                        range.start = i * blockLength;
                        range.curBlock = i;
                    }
                }
                if (range != null) {
                    if (bits[i] == 0) {
                        //对应的分段还没下载
                        range.end = (i + 1) * blockLength - 1;
                        //最后一个分段可能是不完整的，需要特殊处理
                        range.end = (int) Math.min(range.end, fileLength - 1);
                    }
                    if (bits[i] == 1 || i == bits.length - 1) {
                        //对应的分段已经下载或者到了最后一个分段
                        ranges.add(range);
                        range = null;
                    }
                }
            }
            return ranges;
        }

        public List<HttpRange> splitRanges(int partCount) {
            int ratios[] = new int[partCount];
            for (int i = 0; i < ratios.length; i++) {
                // Splits all blocks whatever their flags; partCount must be at least 1, and the
                // first part takes the remainder, so 10 blocks in 3 parts gives 4, 3, 3.
                ratios[i] = bits.length / partCount;
            }
            ratios[0] += bits.length % partCount;

            List<HttpRange> splits = new ArrayList<>();
            int curBlock = 0;
            for (int i = 0; i < ratios.length; i++) {
                HttpRange range = new HttpRange();
                range.curBlock = curBlock;
                // Offsets here use a fixed 16384 bytes per block; 10 blocks in 3 parts give
                // 0..65535, 65536..114687, then 114688 to the end of the file.
                range.start = range.curBlock * 16384;
                range.end = (range.curBlock + ratios[i]) * 16384 - 1;
                //最后一个分段可能是不完整的，需要特殊处理
                range.end = (int) Math.min(range.end, fileLength - 1);
                Logger.verbose(this, range.toRangeHeader());
                splits.add(range);
                curBlock += ratios[i];
            }
            return splits;
        }

        public void save() {
            // Copies the flags into the owning task's blocks string before saving, so the row
            // holds the current progress.
            blocks = this.toString();
            update();
        }

        @Override
        public String toString() {
            // The flags serialize as a JSON array such as "[1,0,0]".
            JSONArray arr = new JSONArray();
            for (int i = 0; i < bits.length; i++) {
                arr.put(bits[i]);
            }
            return arr.toString();
        }
    }
}
