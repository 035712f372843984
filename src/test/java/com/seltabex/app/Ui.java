package com.seltabex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: wait for background work, and find views by their text. */
final class Ui {
    private Ui() {}

    /**
     * Runs the main looper until condition holds (background work posts back to it), or fails after 10 s.
     * The looper's clock moves on with each round, so delayed posts and layout passes fall due too.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** Text views under root whose text contains part, in layout order. */
    static List<TextView> all(View root, String part) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) found.add((TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), part));
        return found;
    }

    static TextView find(View root, String part) {
        List<TextView> found = all(root, part);
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean has(View root, String part) { return find(root, part) != null; }

    /** Views under root of the given type, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first input field under root whose hint contains part. */
    static EditText field(View root, String part) {
        for (EditText field : views(root, EditText.class)) if (field.getHint() != null && field.getHint().toString().contains(part)) return field;
        throw new AssertionError("no field with hint " + part);
    }

    /** Clicks the first view whose text contains part, or its nearest clickable parent. */
    static void click(View root, String part) {
        View view = find(root, part);
        assertTrue("no view with text " + part, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the clickable view whose whole text is label (a button, not a title that contains it). */
    static void press(View root, String label) {
        for (TextView view : all(root, label)) {
            if (view.getText().toString().equals(label) && view.hasOnClickListeners()) { assertTrue(view.performClick()); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no button " + label);
    }

    /** Clicks part inside the nearest ancestor of the text anchor that holds part (a card's own button). */
    static void clickNear(View root, String anchor, String part) {
        View scope = find(root, anchor);
        assertTrue("no view with text " + anchor, scope != null);
        while (!has(scope, part)) scope = (View) scope.getParent();
        click(scope, part);
    }

    /** Clicks the view whose content description is description. */
    static void clickDescribed(View root, String description) {
        for (View view : views(root, View.class)) {
            if (description.equals(String.valueOf(view.getContentDescription()))) { assertTrue(view.performClick()); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no view described " + description);
    }
}
