package com.seltabex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rich note editor with bold, bullet and color formatting. */
final class NativeNote extends LinearLayout {
  /**
   * Marks a bullet line. Detection, insertion and deletion all use this exact two-character
   * prefix, so a line starting with "•" without the space is not a bullet.
   */
  static final String BULLET = "• ";
  /**
   * Parallel to COLOR_HEX by index, and index 0 is the default colour. The default is never stored
   * as a span by applyColor and is never written as a "color" field.
   */
  static final String[] COLOR_KEYS = {"default", "red", "green", "blue"};
  static final int[] COLOR_HEX = {0xFF1B334B, 0xFFBD4E45, 0xFF247956, 0xFF3F6990};
  private final EditText editor;
  private final float density;
  /**
   * Only decides which colour dot is drawn as selected. It is not applied to newly typed text.
   */
  private String activeColor = COLOR_KEYS[0];

  NativeNote(Context context) {
    super(context);
    setOrientation(VERTICAL);
    // Read before any dp call below, because dp scales by this value.
    density = context.getResources().getDisplayMetrics().density;
    LinearLayout toolbar = new LinearLayout(context);
    toolbar.setOrientation(HORIZONTAL);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dp(8), dp(6), dp(8), dp(6));
    GradientDrawable bar = new GradientDrawable(); bar.setColor(0xFFF2EDF6); bar.setCornerRadius(dp(16));
    toolbar.setBackground(bar);
    toolbar.addView(toolButton(context, "B", true, 15, v -> toggleBold()));
    toolbar.addView(toolButton(context, "•", true, 18, v -> toggleBullet()));
    View divider = new View(context); divider.setBackgroundColor(0xFFDED6EA); LayoutParams div = new LayoutParams(Math.max(1, dp(1)), dp(20)); div.leftMargin = dp(8); div.rightMargin = dp(10);
    toolbar.addView(divider, div);
    for (String color : COLOR_KEYS) {
      TextView dot = new TextView(context); dot.setText("A"); dot.setTextSize(12); dot.setTypeface(null, Typeface.BOLD); dot.setGravity(Gravity.CENTER); dot.setTextColor(hexOf(color));
      // Starts with the "default" dot selected, because activeColor starts as COLOR_KEYS[0].
      dot.setBackground(dotShape(color.equals(activeColor)));
      LayoutParams lp = new LayoutParams(dp(28), dp(28)); lp.leftMargin = dp(6);
      // refreshDots finds the colour dots by this description prefix, so it must stay distinct
      // from the toolbar button descriptions.
      dot.setContentDescription("颜色 " + color);
      // The click updates activeColor before refreshDots runs, because refreshDots compares each
      // dot against the new value.
      dot.setOnClickListener(v -> { activeColor = color; applyColor(color); refreshDots(toolbar); });
      toolbar.addView(dot, lp);
    }
    addView(toolbar);
    editor = new EditText(context);
    editor.setHint("投资逻辑、关注的风险、下次检查的要点");
    editor.setTextSize(14);
    editor.setTextColor(0xFF292B35);
    editor.setHintTextColor(0xFFA9A3B2);
    editor.setGravity(Gravity.TOP | Gravity.START);
    editor.setMinLines(3);
    editor.setLineSpacing(dp(4), 1.2f);
    editor.setBackground(fieldShape());
    editor.setPadding(dp(14), dp(12), dp(14), dp(12));
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.topMargin = dp(9);
    addView(editor, lp);
  }

  /**
   * Gives callers direct access to the EditText, for example to listen for text changes.
   */
  EditText editor() { return editor; }

  private void toggleBold() {
    Editable text = editor.getText(); if (text == null) return;
    // A null range means the cursor sits on an empty line, so the action does nothing.
    int[] range = selectionOrLine(text); if (range == null) return;
    // allBold is computed before any span is removed, because the loop below changes the coverage
    // it checks.
    int start = range[0], end = range[1]; boolean allBold = fullyBold(text, start, end);
    // Every bold span touching the range is cut back to its parts outside the range before
    // reapplying, so bold spans never stack. If the range was already all bold, it ends up not bold.
    for (StyleSpan span : text.getSpans(start, end, StyleSpan.class))
      if (span.getStyle() == Typeface.BOLD) { int s = text.getSpanStart(span), e = text.getSpanEnd(span); text.removeSpan(span);
        if (s < start) text.setSpan(new StyleSpan(Typeface.BOLD), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (e > end) text.setSpan(new StyleSpan(Typeface.BOLD), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
    if (!allBold) text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Clamped to the text length so the selection stays valid after the spans change.
    editor.setSelection(Math.min(end, text.length()));
  }

  private void toggleBullet() {
    Editable text = editor.getText(); if (text == null) return;
    int[] range = selectionOrLine(text); if (range == null) return;
    // A selection widens to its whole lines, so each bullet goes at the start of a line.
    int start = range[0] == 0 ? 0 : TextUtils.lastIndexOf(text, '\n', range[0] - 1) + 1, end = TextUtils.indexOf(text, '\n', range[1]);
    // With no newline after the range, the last line runs to the end of the text.
    if (end < 0) end = text.length();
    // The limit of -1 keeps trailing empty strings, so each line, including an empty last one,
    // gets a slot. The offsets below rely on this.
    String[] lines = text.subSequence(start, end).toString().split("\n", -1);
    boolean all = true;
    // If every line already has a bullet, the action removes them. Otherwise it adds one only to
    // lines that lack it. Bullets are inserted or deleted in place, from the last line up, so the
    // lines keep their bold and colour spans.
    for (String line : lines) if (!line.startsWith(BULLET)) { all = false; break; }
    int at = end;
    // Walking backwards, 'at' steps to each line's start and then back over its newline. Example:
    // selection [1,4] in "ab\ncd" widens to [0,5] with lines "ab" and "cd". Then 'at' goes 5 to 3
    // (insert), 3 to 2, and 2 to 0 (insert).
    for (int i = lines.length - 1; i >= 0; i--) {
      at -= lines[i].length();
      if (all) text.delete(at, at + BULLET.length()); else if (!lines[i].startsWith(BULLET)) text.insert(at, BULLET);
      at--;
    }
    editor.setSelection(text.length());
  }

  private void applyColor(String color) {
    Editable text = editor.getText(); if (text == null) return;
    int[] range = selectionOrLine(text); if (range == null) return;
    int start = range[0], end = range[1];
    // Color spans touching the range keep their parts outside it.
    for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)) { int s = text.getSpanStart(span), e = text.getSpanEnd(span); text.removeSpan(span);
      if (s < start) text.setSpan(new ForegroundColorSpan(span.getForegroundColor()), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (e > end) text.setSpan(new ForegroundColorSpan(span.getForegroundColor()), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
    int hex = hexOf(color);
    // Choosing the default colour only clears colour in the range, leaving the text in the
    // EditText's own colour.
    if (hex != COLOR_HEX[0]) text.setSpan(new ForegroundColorSpan(hex), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    editor.setSelection(Math.min(end, text.length()));
  }

  /**
   * Returns [start, end] of a non-empty selection, or else the bounds of the cursor's line without
   * its newline. Both selection ends are clamped to 0 and put in order, since either may be
   * negative or reversed.
   */
  private int[] selectionOrLine(Editable text) {
    int start = Math.max(0, editor.getSelectionStart());
    int end = Math.max(0, editor.getSelectionEnd());
    if (start > end) { int temp = start; start = end; end = temp; }
    if (start != end) return new int[]{start, end};
    int lineStart = start == 0 ? 0 : TextUtils.lastIndexOf(text, '\n', start - 1) + 1;
    int lineEnd = TextUtils.indexOf(text, '\n', start); if (lineEnd < 0) lineEnd = text.length();
    // Example: in "ab\n\ncd" with the cursor at 3, lineStart and lineEnd are both 3, so the result
    // is null.
    return lineEnd <= lineStart ? null : new int[]{lineStart, lineEnd};
  }

  private boolean fullyBold(Editable text, int start, int end) {
    if (end <= start) return false;
    // One flag per character of the range. The range is fully bold only when bold spans, alone or
    // together, cover every index.
    boolean[] covered = new boolean[end - start];
    for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
      if (span.getStyle() != Typeface.BOLD) continue;
      // Spans are clipped to the range. Example: range [2,6] with a bold span [0,4] marks indexes
      // 2 and 3 only.
      int s = Math.max(start, text.getSpanStart(span)), e = Math.min(end, text.getSpanEnd(span));
      for (int i = s; i < e; i++) covered[i - start] = true;
    }
    for (boolean value : covered) if (!value) return false;
    return true;
  }

  /**
   * Restyles every colour dot so that only the one matching activeColor shows the selected ring.
   */
  private void refreshDots(LinearLayout toolbar) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof TextView && child.getContentDescription() != null && String.valueOf(child.getContentDescription()).startsWith("颜色 "))
        child.setBackground(dotShape(String.valueOf(child.getContentDescription()).equals("颜色 " + activeColor)));
    }
  }

  /**
   * Replaces all editor text. A null document or missing "blocks" gives an empty editor, and null
   * entries in the array are skipped.
   */
  void setDocument(JSONObject document) {
    SpannableStringBuilder out = new SpannableStringBuilder();
    JSONArray blocks = document == null ? null : document.optJSONArray("blocks");
    if (blocks != null) for (int i = 0; i < blocks.length(); i++) {
      JSONObject block = blocks.optJSONObject(i); if (block == null) continue; if (out.length() > 0) out.append('\n');
      // Each bullet item becomes its own line prefixed with BULLET. The item's runs are read from
      // a nested array in "items".
      if ("bullet".equals(block.optString("type"))) { JSONArray items = block.optJSONArray("items"); if (items != null) for (int j = 0; j < items.length(); j++) { if (j > 0) out.append('\n'); out.append(BULLET); appendRuns(out, items.optJSONArray(j)); } }
      else appendRuns(out, block.optJSONArray("content"));
    }
    editor.setText(out);
  }

  JSONObject toDocument() {
    JSONObject document = new JSONObject(); JSONArray blocks = new JSONArray(); Editable text = editor.getText();
    // The -1 split keeps empty lines so that offset stays aligned with positions in the Editable.
    String raw = text == null ? "" : text.toString(); String[] lines = raw.split("\n", -1); JSONArray bullets = new JSONArray(); int offset = 0;
    try {
      for (String line : lines) {
        int end = offset + line.length();
        // A line that is just the bullet, such as "• ", is not a bullet item. Its trimmed length
        // equals the bullet's, so it falls through to the paragraph branch.
        if (line.startsWith(BULLET) && line.trim().length() > BULLET.trim().length()) bullets.put(segments(text, offset + BULLET.length(), end));
        else { if (bullets.length() > 0) { blocks.put(new JSONObject().put("type", "bullet").put("items", bullets)); bullets = new JSONArray(); } if (!line.trim().isEmpty()) blocks.put(new JSONObject().put("type", "paragraph").put("content", segments(text, offset, end))); }
        // The +1 skips the newline removed by split.
        offset = end + 1;
      }
      // Flushes a bullet group that runs to the last line.
      if (bullets.length() > 0) blocks.put(new JSONObject().put("type", "bullet").put("items", bullets));
      document.put("format", "seltabex-note-v1").put("blocks", blocks);
    } catch (Exception ignored) {}
    return document;
  }

  /**
   * Builds read-only styled text with the same layout as setDocument. It returns null, not empty
   * text, when the document or its "blocks" is missing.
   */
  static CharSequence renderDocument(JSONObject document) {
    if (document == null) return null; JSONArray blocks = document.optJSONArray("blocks"); if (blocks == null) return null; SpannableStringBuilder out = new SpannableStringBuilder();
    for (int i = 0; i < blocks.length(); i++) { JSONObject block = blocks.optJSONObject(i); if (block == null) continue; if (out.length() > 0) out.append('\n');
      if ("bullet".equals(block.optString("type"))) { JSONArray items = block.optJSONArray("items"); if (items != null) for (int j = 0; j < items.length(); j++) { if (j > 0) out.append('\n'); out.append(BULLET); appendRuns(out, items.optJSONArray(j)); } }
      else appendRuns(out, block.optJSONArray("content")); }
    return out;
  }

  static void appendRuns(SpannableStringBuilder out, JSONArray runs) {
    if (runs == null) return; for (int i = 0; i < runs.length(); i++) {
      // Runs with empty or missing text are skipped, so they add no characters and no spans.
      JSONObject run = runs.optJSONObject(i); if (run == null) continue; String text = run.optString("text"); if (text.isEmpty()) continue;
      int start = out.length(); out.append(text); int end = out.length();
      if (run.optBoolean("bold")) out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // hexOf maps a missing or unknown name to the default colour and never returns 0, so every
      // appended run gets a colour span.
      int color = hexOf(run.optString("color", "")); if (color != 0) out.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Splits [start, end) into runs wherever a bold or colour span begins or ends inside it.
   * Example: "abcd" with bold over [1,3] gives the points 0, 1, 3 and 4, so the runs are "a", "bc"
   * (bold) and "d".
   */
  private JSONArray segments(Editable text, int start, int end) {
    JSONArray out = new JSONArray(); if (text == null || end <= start) return out;
    try {
      // The TreeSet both sorts the cut points and drops duplicates, so consecutive points always
      // form non-overlapping pieces.
      TreeSet<Integer> boundaries = new TreeSet<>(); boundaries.add(start); boundaries.add(end);
      StyleSpan[] bolds = text.getSpans(start, end, StyleSpan.class); ForegroundColorSpan[] colors = text.getSpans(start, end, ForegroundColorSpan.class);
      for (StyleSpan span : bolds) { int s = text.getSpanStart(span), e = text.getSpanEnd(span); if (s > start && s < end) boundaries.add(s); if (e > start && e < end) boundaries.add(e); }
      for (ForegroundColorSpan span : colors) { int s = text.getSpanStart(span), e = text.getSpanEnd(span); if (s > start && s < end) boundaries.add(s); if (e > start && e < end) boundaries.add(e); }
      List<Integer> points = new ArrayList<>(boundaries);
      for (int i = 0; i + 1 < points.size(); i++) {
        int s = points.get(i), e = points.get(i + 1); String sub = text.subSequence(s, e).toString(); if (sub.isEmpty()) continue; JSONObject run = new JSONObject().put("text", sub);
        // A piece counts as bold only if one bold span covers it completely. Cuts at every span
        // edge make partial cover impossible.
        boolean bold = false; for (StyleSpan span : bolds) if (span.getStyle() == Typeface.BOLD && text.getSpanStart(span) <= s && text.getSpanEnd(span) >= e) { bold = true; break; }
        // The first covering colour span wins. A colour outside COLOR_HEX maps to "default" and is
        // not stored.
        int color = 0; for (ForegroundColorSpan span : colors) if (text.getSpanStart(span) <= s && text.getSpanEnd(span) >= e) { color = span.getForegroundColor(); break; }
        if (bold) run.put("bold", true); String named = colorName(color); if (!COLOR_KEYS[0].equals(named)) run.put("color", named); out.put(run);
      }
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Lookup by exact name. Null or unknown names give the default colour.
   */
  static int hexOf(String name) { if (name == null) return COLOR_HEX[0]; for (int i = 0; i < COLOR_KEYS.length; i++) if (COLOR_KEYS[i].equals(name)) return COLOR_HEX[i]; return COLOR_HEX[0]; }
  /**
   * Reverse of hexOf. Any value outside COLOR_HEX, including 0, gives "default".
   */
  static String colorName(int color) { for (int i = 0; i < COLOR_HEX.length; i++) if (COLOR_HEX[i] == color) return COLOR_KEYS[i]; return COLOR_KEYS[0]; }
  /**
   * The description is chosen from the label, so any label other than "B" is described as the
   * bullet button.
   */
  private TextView toolButton(Context context, String text, boolean bold, float size, View.OnClickListener listener) { TextView view = new TextView(context); view.setText(text); view.setTextSize(size); view.setTextColor(0xFF1B334B); view.setGravity(Gravity.CENTER); view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL); GradientDrawable shape = new GradientDrawable(); shape.setColor(0xFFFFFFFF); shape.setCornerRadius(dp(10)); view.setBackground(shape); view.setContentDescription(text.equals("B") ? "加粗" : "项目符号"); view.setOnClickListener(listener); LayoutParams lp = new LayoutParams(dp(34), dp(32)); lp.rightMargin = dp(6); view.setLayoutParams(lp); return view; }
  /**
   * The selected dot gets a white fill and a darker ring, while the others get a transparent fill
   * and a light ring.
   */
  private GradientDrawable dotShape(boolean selected) { GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(selected ? 0xFFFFFFFF : 0x00000000); shape.setStroke(Math.max(1, dp(1)), selected ? 0xFF6B5B95 : 0xFFDED6EA); return shape; }
  private GradientDrawable fieldShape() { GradientDrawable shape = new GradientDrawable(); shape.setColor(0xFFFFFFFF); shape.setCornerRadius(dp(12)); shape.setStroke(Math.max(1, dp(1)), 0xFFE7E1F3); return shape; }
  /**
   * Rounds to the nearest pixel. Example: at density 2.75, dp(6) is (int)(16.5 + 0.5) = 17.
   * Callers wrap dp(1) in Math.max(1, …) because low densities can round it to 0.
   */
  int dp(float value) { return (int) (value * density + 0.5f); }
}
