/*
 * TextView that forces every instance to a single line and ends overflowing text with an ellipsis.
 * Each constructor applies these settings after the superclass constructor has processed its XML
 * attributes.
 */
package ru.weltarel.wolfy.tv.microimpuls.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class SingleLineTextView extends TextView {
  public SingleLineTextView(Context context) {
    super(context);
    setSingleLine();
    setEllipsize(TextUtils.TruncateAt.END);
  }

  public SingleLineTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSingleLine();
    setEllipsize(TextUtils.TruncateAt.END);
  }

  public SingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setSingleLine();
    setEllipsize(TextUtils.TruncateAt.END);
  }
}
