/*
 * Puts an HTML string into a TextView and opens each of its links through a view intent on the
 * given context. Every URLSpan from the parsed HTML is replaced with a ClickableSpan over the same
 * range and with the same flags.
 */
package com.nordafen.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * TextView linkifying helper.
 */
public final class LinkifyHelper {


	public static void setLinkedHtml(final Context context, TextView textView, String html) {
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(html));
		URLSpan[] urls = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), URLSpan.class);
		// The span array is read before the loop, so adding and removing spans while looping does
		// not change what is visited.
		for (final URLSpan urlSpan : urls) {
			int start = spannableStringBuilder.getSpanStart(urlSpan);
			int end = spannableStringBuilder.getSpanEnd(urlSpan);
			int flags = spannableStringBuilder.getSpanFlags(urlSpan);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public final void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpan.getURL()));
					context.startActivity(browserIntent);
				}
			};
			// The new span is added before the old one is removed, so the range and flags read
			// above stay valid.
			spannableStringBuilder.setSpan(clickableSpan, start, end, flags);
			spannableStringBuilder.removeSpan(urlSpan);
		}
		textView.setText(spannableStringBuilder);
		// Without LinkMovementMethod, taps on the text would never reach the clickable spans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
