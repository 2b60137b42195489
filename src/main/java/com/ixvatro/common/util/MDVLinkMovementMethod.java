package com.ixvatro.common.util;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method that hands links of the given schemes to a listener instead of opening
 * them; other links open as usual.
 */
public class MDVLinkMovementMethod extends LinkMovementMethod {

	public interface LinkInterceptionListener {
		public void onLinkIntercepted(String scheme, String schemeSpecificPart);
	}

	private final String[] schemes;
	private final LinkInterceptionListener listener;

	public MDVLinkMovementMethod(String[] schemes, LinkInterceptionListener listener) {
		this.schemes = schemes;
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			if (layout != null) {
				int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
				URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
				if (links.length > 0) {
					Uri uri = Uri.parse(links[0].getURL());
					String scheme = uri.getScheme();
					for (String s : schemes) {
						if (s.equalsIgnoreCase(scheme)) {
							listener.onLinkIntercepted(s, uri.getEncodedSchemeSpecificPart());
							return true;
						}
					}
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
