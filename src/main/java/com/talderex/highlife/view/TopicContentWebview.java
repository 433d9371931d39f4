/*
 * Renders a topic's text as HTML inside a WebView page loaded from the app's assets.
 * setTopicContent converts the topic: the text is split at numbered image markers, each text run
 * becomes a paragraph whose URLs turn into links and whose other characters are escaped, and each
 * marker whose number matches a photo's seqId becomes an img tag with a placeholder picture. The
 * HTML is kept in mHTMLContent and offered to the page's script through the "highlife" JavaScript
 * object, and initialize() is called in the page once it finishes loading. mPhotos holds the
 * matched photos in img id order, which is how image clicks are mapped back to photos.
 */
package com.talderex.highlife.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talderex.highlife.R;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import natalya.log.NLog;

public class TopicContentWebview extends WebView{
    private String mHTMLContent;
    private ArrayList<Topic.Photo> mPhotos;
    private Context mContext;

    private static final String TAG = TopicContentWebview.class.getSimpleName();
    
    private static final String URL_RE = "(http://|https://|www\\.)([a-zA-Z0-9\\.\\-%/\\?&_=\\+#:~!,'\\*\\^$]+)";
    /**
     * An image marker: fixed tag text around a number, which D_PATTERN then pulls out as the photo
     * sequence id.
     */
    private static final String IMG_RE = "<图片\\d+>";
    private static final String D_RE = "\\d+";
    private static final String HTML_RE = "(<[a-zA-Z0-9]+.*/?>|<[a-zA-Z0-9]*>.*</[a-zA-Z0-9]*>)";
    
    private static final String DEFAULT_HTML_DAY = "file:///android_asset/topic.html";
    private static final String DEFAULT_IMAGE_DAY = "file:///android_res/drawable/ic_picture_default.png";
    
    private static final String TEXT_FORMAT = "<p>%s</p>";
    private static final String URL_FORMAT = "<a href=\"%s\">%s</a>";
    private static final String IMAGE_FORMAT =
            "<img id=\"img%d\" src=\"%s\" alt=\"%s\" onClick=\"onClickImage(this)\" onload=\"onLoadImage(this)\" >";
    
    private static final Pattern IMG_PATTERN  = Pattern.compile(IMG_RE);
    private static final Pattern D_PATTERN = Pattern.compile(D_RE);
    private static final Pattern HTML_PATTERN = Pattern.compile(HTML_RE);
    private static final Pattern URL_PATTERN = Pattern.compile(URL_RE);
    
    public TopicContentWebview(Context context) {
        super(context);
        init(context);
    }

    public TopicContentWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopicContentWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        mContext = context;
        mPhotos = new ArrayList<Topic.Photo>();
        
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true); // for default image
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        addJavascriptInterface(new JsJavaInterface(), "highlife");
        setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Calls the page's initialize() only after the asset page has loaded and the
                // function exists.
                loadUrl("javascript:initialize()");
            }

            // Every navigation from the page is handed to another app with ACTION_VIEW and true is
            // returned, so the WebView itself never leaves the page; if no app can open it, the
            // tap is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    NLog.e(TAG, "can not find activity to handle url " + url);
                }
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            // Page console output is logged; returning false leaves the WebView's default handling
            // on as well.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                super.onConsoleMessage(consoleMessage);
                NLog.d(TAG, consoleMessage.message());
                return false;
            }
        });
    }
    
    /**
     * mPhotos is cleared first because getTopicContent appends to it; mHTMLContent is set before
     * the load starts so it is ready when the page asks for it.
     */
    public void setTopicContent(Topic topic) {
        mPhotos.clear();
        mHTMLContent = getTopicContent(topic);  
        loadUrl(DEFAULT_HTML_DAY);
    }
    
    /**
     * Builds the HTML in one pass over the markers. Example: text "A", a marker numbered 2, then
     * "B", with a photo whose seqId is "2", gives a paragraph A, an img with id img0, then a
     * paragraph B. A marker with no matching photo is dropped and index does not advance, so img
     * ids stay consecutive and equal positions in mPhotos.
     */
    private String getTopicContent(Topic topic) {
        String content = topic.content;
        StringBuilder sb = new StringBuilder();

        Matcher m = IMG_PATTERN.matcher(content);
        int start = 0;
        int index = 0;
        while (m.find()) {
            String findStr = m.group();
            Matcher ma = D_PATTERN.matcher(findStr);
            // Any IMG_PATTERN match contains digits, so this find succeeds and group() has a
            // value.
            ma.find();
            String seqId = ma.group();
            String paragraph = String.format(TEXT_FORMAT,
                    getUrlFormatText(content.substring(start, m.start())));
            sb.append(paragraph);
            // Skips past the marker so the next text run begins right after it.
            start = m.end();
            for (int i = 0; i < topic.photos.size(); i++) {
                Topic.Photo image = topic.photos.get(i);
                if (seqId.equals(topic.photos.get(i).seqId)) {
                    sb.append(String.format(IMAGE_FORMAT,
                            index++, // img id
                            DEFAULT_IMAGE_DAY, // img src
                            escapeText(image.alt)));
                    mPhotos.add(image);
                    break;
                }
            }
        }
        // The text after the last marker, or the whole content when there is none, always becomes
        // the final paragraph, even when empty.
        String lastText = content.substring(start, content.length());
        sb.append(String.format(TEXT_FORMAT, getUrlFormatText(lastText)));

        // "\r\n" is replaced first so the pair becomes one break rather than two.
        return sb.toString().replaceAll("\r\n", "<br/>")
                .replaceAll("\n", "<br/>").replaceAll("\r", "<br/>");
    }
    
    private String getUrlFormatText(String originalText) {
        StringBuilder stringBuilder = new StringBuilder();
        Matcher mat = URL_PATTERN.matcher(originalText);
        int previouStart = 0;
        String find; 
        int start = 0;
        int end = 0; 
        String urlFormatText; 

        while (mat.find()) {
            start = mat.start();
            end = mat.end();
            find = mat.group(0);
            urlFormatText = String.format(URL_FORMAT,
                    escapeText(makeUrl(find, new String[] { "http://", "https://" })),
                    escapeText(find));

            if (previouStart < start) {
                stringBuilder.append(escapeText(originalText.substring(previouStart, start)));
            }

            stringBuilder.append(urlFormatText);
            previouStart = end;
        }

        if (previouStart < originalText.length()) {
            stringBuilder.append(escapeText(originalText.substring(previouStart)));
        }
        return stringBuilder.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities so text can sit in element bodies
     * and in double- or single-quoted attributes; null passes through as null.
     */
    private static String escapeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Case-insensitive check whether the text already begins with one of the schemes; if not, only
     * the first scheme is prepended.
     */
    private String makeUrl(String text, String[] scheme) {
        boolean hasScheme = false;
        for (int i = 0; i < scheme.length; i++) {
            if (text.regionMatches(true, 0, scheme[i], 0, scheme[i].length())) {
                hasScheme = true;
                break;
            }
        }
        return !hasScheme ? scheme[0] + text : text;
    }
    
    /**
     * Methods reachable from the page's script as the "highlife" object; WebView runs them on its
     * own background thread, not the UI thread.
     */
    private class JsJavaInterface {
        @JavascriptInterface
        public void showImage(String imageDivId) {
            // "img3" becomes "3", the clicked photo's position in mPhotos, passed on as a string.
            String index = imageDivId.replaceAll("img", "");
            UIUtils.startPhotosDetailActivity(mContext, getImageUrls(mPhotos), index);
        }
        
        @JavascriptInterface
        public String getContent() {
            return  mHTMLContent;
        }
        
        @JavascriptInterface
        public String getFontSize() {
            // getDimension gives pixels and dividing by density turns them back into
            // density-independent units, e.g. 32 px at density 2.0 yields "16.000000px"; Locale.US
            // keeps the decimal separator a dot for CSS.
            float fontSize = mContext.getResources().getDimension(R.dimen.primary_text_size);
            float density = MiscUtils.getDensity(mContext);
            return String.format(Locale.US, "%fpx", fontSize / density);
        }
        
        @JavascriptInterface
        public String getDefaultImage() {
            return DEFAULT_IMAGE_DAY;
        }
        
        @JavascriptInterface
        public boolean isImageOn() {
            return true;
        }
        
        /**
         * The photo detail screen receives each photo's alt value, in mPhotos order, as the list
         * built here.
         */
        private ArrayList<String> getImageUrls(List<Topic.Photo> photos) {
            ArrayList<String> imageUrls = new ArrayList<String>();
            for (Topic.Photo photo : photos) {
                imageUrls.add(photo.alt);
            }
            return imageUrls;
        }
    }
}
