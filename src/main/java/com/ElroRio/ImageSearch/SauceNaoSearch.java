/*
 * Searches SauceNAO for an image, either by uploading a file or by fetching a given page, and
 * turns the returned HTML into SearchResult objects with Jsoup. searchFile does the upload and
 * parse on a new thread and posts the callback through a Handler; searchUrl relies on
 * HttpRequest.getAsync. Both paths go through parseHtml, which replaces the shared results list
 * only when the page yields at least one result. Each SearchResult reads one result block: image
 * URL, similarity, link, title and label/value details, from which the Pixiv fields are then
 * taken. Its dialogs let the user download a Pixiv work, open the artist page or set it as
 * wallpaper.
 */
package com.ElroRio.ImageSearch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.download.Downloadable;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.pixiv.PixivIllust;
import com.ElroRio.pixiv.PixivImageProvider;
import com.ElroRio.pixiv.PixivRankingPage;
import com.ElroRio.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class SauceNaoSearch extends BaseSearcher {

    /**
     * Shared by both search paths and handed to every callback; it is replaced, never cleared, so
     * a failed or empty search still reports the last successful list.
     */
    private List<SearchResult> results = new ArrayList<>();

    public SauceNaoSearch(Context context) {
        super(context);
        baseUrl = "https://saucenao.com/search.php";
    }

    public void searchFile(final File picture, final SearchCallback callback) {
        // The Handler binds to the calling thread's Looper, so the callback runs on that thread;
        // calling searchFile from a thread without a Looper makes this constructor throw.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String html = uploadFile(picture);
                    // parseHtml runs on the worker thread and replaces results before the post. An
                    // IOException is reported with status -1, as a request that got no answer.
                    parseHtml(html);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This branch leaves statusCode as it is, so the code reported is
                            // whatever the base class holds after uploadFile.
                            callback.onResults(getStatusCode(), results);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    statusCode = -1;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResults(getStatusCode(), results);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The request goes to the given address, not to baseUrl, the SauceNAO search endpoint.
     */
    public void searchUrl(String url, final SearchCallback callback) {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.getAsync(new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // The failure code is both stored and reported, while results still holds the
                // previous search's list.
                statusCode = code;
                callback.onResults(code, results);
            }

            @Override
            public void onSuccess(String html) {
                // On success the callback gets a fixed 200; the statusCode field is not updated on
                // this path.
                parseHtml(html);
                callback.onResults(200, results);
            }
        });
    }


    @Override
    public void parseHtml(String html) {
        // Parses into a fresh list first, so a page with no results leaves the earlier list in
        // place rather than emptying it.
        List<SearchResult> result = parseResults(html);
        if (result.size() > 0)
            results = result;

    }

    /**
     * The local list shadows the field; visible results come first, then hidden ones, and a page
     * without a "middle" element gives an empty list.
     */
    private List<SearchResult> parseResults(String html) {
        List<SearchResult> results = new ArrayList<>();
        Document document = Jsoup.parse(html);
        Element middle = document.getElementById("middle");
        if (middle != null) {
            Elements visibleResults = middle.select("div.result:not(.hidden)");

            // 清理无效标签
            visibleResults.remove(middle.getElementById("result-hidden-notification"));

            // Hidden results are gathered separately so they are always appended after the visible
            // ones.
            Elements hiddenResults = middle.getElementsByClass("result hidden");

            Logger.verbose(this, "可见结果");
            for (Element element : visibleResults) {
                // An exception from parse, such as a block lacking resultmiscinfo, ends the whole
                // loop and leaves parseResults.
                SearchResult result = new SearchResult();
                result.parse(element);
                results.add(result);
            }
            Logger.verbose(this, "隐藏结果");
            for (Element element : hiddenResults) {
                SearchResult result = new SearchResult();
                result.parse(element);
                results.add(result);
            }
        }
        return results;
    }

    public class SearchResult extends ResultInfo {
        /**
         * Kept so callers can reach the raw result block after parsing.
         */
        public Element element = null; ///<< saucenao.com的页面DOM
        public String similarity; ///<< 相似度
        public String source;  ///<< 图片源
        public String link;  ///<< 图片链接
        /**
         * Insertion order follows the page; a repeated label overwrites its value but keeps its
         * first position.
         */
        public Map<String, String> details = new LinkedHashMap<>(); ///<< DOM元素内容
        public boolean hidden = false; ///<< 是否隐藏了
        public String title = ""; ///<< 插画标题
        public String pixivId = ""; ///<< Pixiv插画ID
        public String memberId = ""; ///<< 成员ID
        public String memberName = ""; ///<< 成员名称
        public String sourceTag = "";
        public String sourceUrl = "";

        /**
         * 解析detail部分
         *
         * @param root DOM
         */
        private void parseDetails(Element root) {
            // Each strong label is paired with the node right after it in its column, which is why
            // the line breaks are removed first: otherwise the next node would be a br.
            Elements columns = root.getElementsByClass("resultcontentcolumn");
            for (Element column : columns) {
                for (Element e : column.getElementsByTag("br")) {
                    e.remove();
                }
                for (Element strong : column.getElementsByTag("strong")) {
                    // 标签
                    String key = strong.text();
                    String value = "";
                    Node node = null;
                    // A strong that is not a direct child of the column gives index -1, so the
                    // column's first child node is read instead.
                    int index = column.childNodes().indexOf(strong);
                    if (index + 1 < column.childNodes().size()) {
                        node = column.childNodes().get(index + 1);
                    }
                    // A text node keeps its raw HTML form; an element other than strong gives its
                    // text, and a following strong leaves the value empty.
                    if (node != null && !(node instanceof Element)) {
                        // 非链接，直接获取文本
                        value = node.outerHtml();
                    } else if (node instanceof Element) {
                        Element child = (Element) node;
                        if (!child.tagName().equals("strong"))
                            value = child.text();

                        // For a link the href is stored under the label plus ".href", which
                        // getHtmlDetails and parsePixiv later look up.
                        if (child.tagName().equals("a")) {
                            // 链接
                            String href = child.attr("href");
                            details.put(key + ".href", href);
                            Logger.verbose(this, key + ".href=" + href);
                        }
                    }
                    details.put(key, value);
                    Logger.verbose(this, key + value);
                }
            }
        }

        /**
         * 解析Pixiv部分
         */
        private void parsePixiv() {
            // Runs after parseDetails, since it reads only the details map; source may overwrite
            // the "danbooru" set by parse.
            if (details.containsKey("Pixiv ID:")) {
                // 设置来源为pixiv
                pixivId = details.get("Pixiv ID:");
                source = "pixiv";

                if (details.containsKey("Member:")) {
                    memberName = details.get("Member:");
                }
                if (details.containsKey("Member:.href")) {
                    String id = details.get("Member:.href");
                    // Keeps everything after the first "=", so an href ending in "?id=678" gives
                    // "678"; with no "=", indexOf is -1 and the whole href is kept.
                    id = id.substring(id.indexOf("=") + 1);
                    memberId = id;
                }
            }
        }

        /**
         * Takes the last path segment and drops any query, so ".../abc.jpg?x=1" gives "abc.jpg";
         * fullUrl must have been set by parse.
         */
        public String getFileName() {
            String name;
            if (fullUrl.indexOf("?") == -1) {
                name = fullUrl.substring(fullUrl.lastIndexOf("/") + 1);
            } else {
                name = fullUrl.substring(fullUrl.lastIndexOf("/") + 1, fullUrl.indexOf("?"));
            }
            return name;
        }

        /**
         * 显示作品信息弹窗
         *
         * @param context Context
         */
        public void showDialog(Context context) {
            // Uses the same "saucanao" cache folder as getCachedPath for the local thumbnail.
            final StoragePathResolver pathResolver = new StoragePathResolver(context);
            String path = pathResolver.getCachePath("saucanao");

            // A non-empty Pixiv ID picks the Pixiv dialog; every other result gets the read-only
            // info dialog.
            if (!pixivId.equals("")) {
                PixivIllust illust = new PixivIllust(fullUrl);
                illust.illustId = pixivId;
                illust.title = title;
                // showPixivDialog shows the member name as the artist name.
                illust.userName = memberName;
                illust.authorId = memberId;
                illust.setLocalThumb(path + "/" + getFileName());
                showPixivDialog(context, illust);
            } else {
                showInfoDialog(context, this);
            }
        }

        /**
         * 显示弹窗
         *
         * @param context Context
         * @param result  搜索结果
         */
        public void showInfoDialog(Context context, SearchResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("作品信息");
            // The message is HTML so that detail links from getHtmlDetails can be shown as
            // anchors.
            StringBuilder message = new StringBuilder()
                    .append("作品标题：").append(result.title).append("<br/>")
                    .append(result.getHtmlDetails()).append("<br/>")
                    .append("提示：非P站结果！暂不提供结果及下载！");
            builder.setMessage(Html.fromHtml(message.toString()));
            builder.setPositiveButton("确定", null);
            AlertDialog dialog = builder.create();
            // The message view is configured only if it is a TextView, to make the web links in it
            // tappable.
            View view = dialog.getWindow().findViewById(android.R.id.message);
            if (view instanceof TextView) {
                ((TextView) view).setLinksClickable(true);
                ((TextView) view).setAutoLinkMask(Linkify.WEB_URLS);
                ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
            }
            dialog.show();
        }

        /**
         * 显示弹窗
         *
         * @param context Context
         * @param illust  结果预览图
         */
        public void showPixivDialog(final Context context, final PixivIllust illust) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("作品信息");
            String message = "作品标题：" + illust.title + "\n"
                    + "画师名：" + illust.userName + "\n"
                    + "画师ID：" + illust.authorId;
            builder.setMessage(message);
            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The downloader is built with the searcher's own context, not the dialog's
                    // context parameter.
                    new PixivImageProvider(SauceNaoSearch.this.context).createDownloader(illust);
                    StatLogger.reportSaucenao("suacenao下载单张", illust.authorId + "_" + illust.illustId);
                }
            });
            builder.setNeutralButton("画师信息", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new PixivRankingPage(context, illust).show();
                    StatLogger.reportSaucenao("suacenao查看画师信息", illust.authorId + "_" + illust.illustId);
                }
            });
            builder.setNegativeButton("设为壁纸", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatLogger.reportSaucenao("suacenao设为壁纸", illust.authorId + "_" + illust.illustId);
                    // The wallpaper is set from the illust's save path only after the download
                    // completes; progress and length events are ignored.
                    new PixivImageProvider(SauceNaoSearch.this.context).createDownloader(illust).setProgressListener(new Downloadable.DownloadListener() {
                        @Override
                        public void onProgress(int current) {

                        }

                        @Override
                        public void onLength(int length) {

                        }

                        @Override
                        public void onComplete() {
                            // Setting the wallpaper is skipped when the dialog's context is not an
                            // Activity.
                            if (context instanceof Activity)
                                SystemUtil.setWallpaper(context, illust.getSavePath());
                        }
                    });

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * 解析
         *
         * @param root DOM
         */
        public void parse(Element root) {
            element = root;
            Elements images = root.getElementsByTag("img");

            //解析链接
            if (root.hasAttr("class") && root.attr("class").equals("result")) {
                // 未隐藏内容
                hidden = false;
                if (!images.isEmpty() && images.first().hasAttr("src")) {
                    fullUrl = images.first().attr("src");
                }
            }
            if (root.hasAttr("class") && root.attr("class").equals("result hidden")) {
                // 隐藏内容
                hidden = true;
                // Hidden results hold their image address in data-src rather than src.
                if (!images.isEmpty() && images.first().hasAttr("data-src")) {
                    fullUrl = images.first().attr("data-src");
                }
            }

            // 解析匹配度
            try {
                // first() gives null when the block is missing, and the caught exception leaves
                // similarity null.
                similarity = root.getElementsByClass("resultsimilarityinfo").first().text();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 解析来源
            Elements links = root.getElementsByClass("resultmiscinfo").first().getElementsByTag("a");
            if (links.size() > 0) {
                Element link = links.first();
                if (link != null && link.hasAttr("href")) {
                    this.link = link.attr("href");
                    // Only Danbooru links set a source here; other links leave source unset unless
                    // parsePixiv finds a Pixiv ID.
                    if (this.link.startsWith("https://danbooru.donmai.us/")) {
                        source = "danbooru";
                    }
                }
            }

            // 解析标题
            try {
                // A missing title block leaves title as the empty string it starts with.
                title = root.getElementsByClass("resulttitle").first().text();
            } catch (Exception e) {
                e.printStackTrace();
            }


            Logger.verbose(this, "\n---------------------\n");
            Logger.verbose(this, similarity);
            Logger.verbose(this, title);

            // parseDetails must run before parsePixiv, which reads only the details map it fills.
            parseDetails(root);
            parsePixiv();
        }

        /**
         * 读取本地图片
         *
         * @return 本地图片路径
         */
        public String getCachedPath() {
            StoragePathResolver pathResolver = new StoragePathResolver(SauceNaoSearch.this.context);
            String path = pathResolver.getCachePath("saucanao") + File.separator + getFileName();
            // The cache path is built from the same folder and file name as the Pixiv thumbnail in
            // showDialog, then passed through CacheCleaner.cacheName.
            return new CacheCleaner().cacheName(path);
        }

        /**
         * 获取详细信息
         *
         * @return 详细信息
         */
        public String getDetailsText() {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> detail : details.entrySet()) {
                // Link entries are skipped by their "href" suffix; any label that itself ends in
                // "href" is skipped too.
                if (!detail.getKey().endsWith("href")) {
                    // Label and value are joined with no separator, one entry per line.
                    builder.append(detail.getKey()).append(detail.getValue()).append("\n");
                }
            }
            return builder.toString();
        }

        public String getHtmlDetails() {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> detail : details.entrySet()) {
                if (!detail.getKey().endsWith("href")) {
                    builder.append(detail.getKey());
                    // A label with a stored link has its value wrapped in an anchor to that href;
                    // otherwise the value is appended as is.
                    if (details.containsKey(detail.getKey() + ".href")) {
                        builder.append("<a href=\"").append(details.get(detail.getKey() + ".href")).append("\">")
                                .append(detail.getValue()).append("</a>");
                    } else {
                        builder.append(detail.getValue());
                    }
                    builder.append("\n");
                }
            }
            return builder.toString();
        }
    }

    public interface SearchCallback {
        /**
         * statusCode is -1 when the upload throws an IOException, 200 when a fetched page
         * succeeds, and the failure code otherwise; result is the shared list, possibly from an
         * earlier search.
         */
        void onResults(int statusCode, List<SearchResult> result);
    }

}
