/*
 * Holds one post's image info. Each time its download URL is set, it splits that URL into folder,
 * decoded tag text, extension and a file name of the form folder_tags.ext.
 */
package com.ElroRio.animepic;

import com.ElroRio.imageviewer.ImageInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

public class KonachanPost extends ImageInfo
{
    // 从字符串中提取帖子ID
    private String getFileId(String url)
    {
        // Returns the third space-separated token; fewer than three tokens throws
        // ArrayIndexOutOfBoundsException.
        return url.split(" ")[2];
    }

    String fileName = "";
    String folder = "";
    String tags = "";
    String extension = "";

    // 从字符串中提取帖子标签
    public List<String> getTagList()
    {
        List<String> tags = Arrays.asList(this.tags.split(" "));
        // Drops the first three tokens, so "a b 12 cat dog" yields [cat, dog]; fewer than three
        // tokens makes subList throw.
        return tags.subList(3, tags.size());
    }

    public void parseUrl(String url)
    {
        // Split before decoding: an encoded slash (%2F in a tag) is no folder separator
        int n = url.lastIndexOf("/");
        int m = url.lastIndexOf("/", n - 1);
        int t = url.lastIndexOf(".");
        // Example: for .../x/abc/a%20b%2012%20cat.png, folder is abc, tags decode to "a b 12 cat",
        // extension is .png and fileName is "abc_a b 12 cat.png".
        tags = url.substring(n + 1, t);
        folder = url.substring(m + 1, n);
        extension = url.substring(t);
        try
        {
            tags = URLDecoder.decode(tags, "utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String fileId = getFileId(tags);
        List<String> tagList = getTagList();
        fileName = folder + "_" + tags + extension;
    }

    @Override
    public void setDownloadUrl(String downloadUrl)
    {
        super.setDownloadUrl(downloadUrl);
        parseUrl(downloadUrl);
    }
}
