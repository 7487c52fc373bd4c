/*
 * Holds one entry of the plugin store catalogue. fromJson copies the server fields id, name,
 * version, size, desc, url and in_time into a new record. describe renders name, version,
 * formatted size, description and publish time as key:value lines for the detail dialog.
 */
package com.ElroRio.PluginManager;

import com.ElroRio.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginRecord {
    public String pluginId = "";
    public String pluginName = "";
    public String version = "";
    public int size = 0;
    public String description = "";
    public String url = "";
    public String publishTime = "";

    public PluginRecord() {

    }

    private String formatLine(String key, String val) {
        // Each line ends with CRLF, for example "key:val\r\n".
        return key + ":" + val + "\r\n";
    }

    /**
     * Fills and returns a new record, not this one. Fields are read in order, so a missing key
     * keeps the earlier ones and leaves the rest at their defaults. Example: with no "size" key,
     * id, name and version are set, size is 0, and the other fields are empty.
     */
    public PluginRecord fromJson(JSONObject json) {
        PluginRecord plug = new PluginRecord();
        try {
            plug.pluginId = json.getString("id");
            plug.pluginName = json.getString("name");
            plug.version = json.getString("version");
            plug.size = json.getInt("size");
            plug.description = json.getString("desc");
            plug.url = json.getString("url");
            plug.publishTime = json.getString("in_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plug;
    }

    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append(formatLine("名称", pluginName));
        sb.append(formatLine("版本", version));
        sb.append(formatLine("大小", FileUtil.formatFileSize(size)));
        sb.append(formatLine("描述", description));
        sb.append(formatLine("发布时间", publishTime));
        return sb.toString();
    }
}
