package com.talderex.highlife.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Like android.text.util.Linkify for web URLs, but a tap goes to a ClickSpan instead of starting
 * an activity.
 */
public class MyLinkfy {

    public interface ClickSpan {
        void onClickSpan(String url);
    }

    /**
     * Marks every web URL in text with a span that passes the URL (with "http://" added when it
     * has no scheme) to listener. Returns whether any was found.
     */
    public static boolean addLinks(Spannable text, final ClickSpan listener) {
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            int start = m.start();
            // An address after "@" is part of an e-mail address, as Linkify decides.
            if (start > 0 && text.charAt(start - 1) == '@') {
                continue;
            }
            LinkSpec spec = new LinkSpec();
            spec.url = makeUrl(m.group(0));
            spec.start = start;
            spec.end = m.end();
            links.add(spec);
        }

        // Each span captures its own LinkSpec, so a tap reports the URL of the link that was
        // tapped.
        for (final LinkSpec link : links) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClickSpan(link.url);
                }
            }, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return !links.isEmpty();
    }

    /**
     * Makes the link spans of textView react to taps.
     */
    public static void addLinkMovementMethod(TextView textView) {
        MovementMethod m = textView.getMovementMethod();
        // An existing LinkMovementMethod is kept, and nothing changes when the view's links are
        // set not to be clickable.
        if (!(m instanceof LinkMovementMethod) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static String makeUrl(String url) {
        // Locale.US keeps lower-casing independent of the device language, for example of the
        // Turkish dotted and dotless i.
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("rtsp://")) {
            // Only the scheme is lower-cased, as Linkify does.
            int colon = url.indexOf(':');
            // Only the part before the first colon comes from the lower-cased copy: a URL written
            // with HTTPS as its scheme becomes https, while host and path keep their case.
            return lower.substring(0, colon) + url.substring(colon);
        }
        return "http://" + url;
    }
}
