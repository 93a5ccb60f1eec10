// Host side (Robolectric): plays the system and the user for the screens of the app: starts the
// screens the app asks for, hands their results back, answers its permission requests as a user
// tapping "Allow", and runs the console's commands (click, row, text, menu, key, back, dialog, nfc,
// uhf, trigger, qr, wait, shot). It computes nothing the app should.
package com.daldalin.dagcheckpoint.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalin.dagcheckpoint.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a stack of screens built with Robolectric controllers, starting with Main. Each command
 * line goes through command and then settle, which idles the main looper, answers the newest
 * permission request, pushes the activity the app started last or pops a finishing one and hands
 * its result to the screen that asked, and repeats until nothing changes. print writes the front
 * screen's view tree, its showing dialog and the notes gathered since the last print.
 */
public class Screens {

    // a screen on the stack: its controller, the intent that started it, who asked for its result
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity requester;
    }

    private final List<Screen> stack = new ArrayList<>();
    // what the device showed or did since the last print (toasts, SMS, permissions granted)
    private final List<String> notes = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private int toastsShown, smsShown;

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    // starts Main as the launcher does
    public Screens() throws Exception {
        Screen main = new Screen();
        main.controller = Robolectric.buildActivity(Main.class).setup();
        main.intent = main.controller.getIntent();
        stack.add(main);
        settle();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    // runs one command line, then lets the app settle
    public void run(String line) throws Exception {
        command(line.split(" ", 2)[0], line.contains(" ") ? line.split(" ", 2)[1] : "");
        settle();
    }

    private int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.daldalin.dagcheckpoint");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id(name)) : null;
        return v != null ? v : top().getWindow().getDecorView().findViewById(id(name));
    }

    private void command(String cmd, String arg) throws Exception {
        Activity top = top();
        switch (cmd) {
            case "click":
                view(arg).performClick();
                break;
            case "longclick":
                view(arg).performLongClick();
                break;
            case "row": {
                String[] a = arg.split(" ");
                ListView list = (ListView) view(a[0]);
                int n = Integer.parseInt(a[1]);
                // The row is built anew with no convertView, so the click goes to a fresh view and
                // not to the one on screen, as a user's tap would.
                View row = list.getAdapter().getView(n, null, list);
                if (row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, n, list.getAdapter().getItemId(n));
                break;
            }
            case "text": {
                String[] a = arg.split(" ", 2);
                EditText edit = (EditText) view(a[0]);
                edit.requestFocus();
                edit.setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "menu": {
                // only an item that the screen's current menu shows and enables
                Menu menu = new PopupMenu(top, null).getMenu();
                top.onCreateOptionsMenu(menu);
                top.onPrepareOptionsMenu(menu);
                MenuItem item = menu.findItem(id(arg));
                if (item == null || !item.isVisible() || !item.isEnabled()) notes.add("menu " + arg + ": not offered");
                else top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                break;
            }
            case "key":
                key(top, Integer.parseInt(arg));
                break;
            case "back":
                key(top, KeyEvent.KEYCODE_BACK);
                break;
            case "dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                for (View v : views(dialog.getWindow().getDecorView()))
                    if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equalsIgnoreCase(arg)) {
                        v.performClick();
                        return;
                    }
                throw new IllegalArgumentException("no button " + arg);
            }
            case "nfc": {
                String[] a = arg.split(" ");
                Devices.nfc(top, a[0], a.length > 1 ? a[1] : null);
                break;
            }
            case "uhf":
                Devices.uhf(arg.isEmpty() ? new String[0] : arg.split(" "));
                break;
            case "trigger":
                Devices.trigger(top);
                break;
            case "qr":
                Devices.qr(top, arg);
                break;
            case "wait":
                runBackgroundWork();
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                // what the delayed tasks started in the background comes back to the screen
                runBackgroundWork();
                break;
            case "shot": {
                View root = top.getWindow().getDecorView();
                android.util.DisplayMetrics metrics = top.getResources().getDisplayMetrics();
                root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    // a second of real time, the main looper run as background threads post to it
    private static void runBackgroundWork() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    // a key press as the system sends it: the release keeps the tracking of the press
    private static void key(Activity top, int code) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        top.dispatchKeyEvent(down);
        top.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, code), down.getFlags()));
    }

    // runs the main looper, starts the screens the app asked for and hands back the results
    private void settle() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = 0; i < 4; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // a permission request is answered as by a user tapping "Allow"
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // The zero-filled array reports every permission as granted, since
                // PERMISSION_GRANTED is 0, so the app never sees a denial as it could on a device.
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                notes.add("permission granted: " + String.join(", ", request.requestedPermissions));
                changed = true;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Screen screen = new Screen();
                screen.intent = next;
                // the screen in front asked for it; a request code says it waits for a result
                Activity top = top();
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).peekNextStartedActivityForResult();
                if (r != null && r.intent.filterEquals(next)) {
                    shadowOf(top).getNextStartedActivityForResult();
                    if (r.requestCode >= 0) screen.requester = top;
                }
                // The covered screen is only paused, never stopped, and on return it is only
                // resumed, unlike Android, which also stops an activity hidden by a full-screen
                // one and restarts it afterwards.
                stack.get(stack.size() - 1).controller.pause();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen.controller = Robolectric.buildActivity(type, next).setup();
                stack.add(screen);
                changed = true;
            } else if (top().isFinishing()) {
                Screen done = stack.remove(stack.size() - 1);
                Activity finished = done.controller.get();
                done.controller.pause().stop().destroy();
                if (stack.isEmpty()) return;
                if (done.requester != null)
                    shadowOf(done.requester).receiveResult(done.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                stack.get(stack.size() - 1).controller.resume();
                changed = true;
            }
        }
    }

    private static List<View> views(View root) {
        List<View> res = new ArrayList<>(Arrays.asList(root));
        if (root instanceof ViewGroup && !(root instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) res.addAll(views(((ViewGroup) root).getChildAt(i)));
        return res;
    }

    private static boolean visibleIn(View v, View root) {
        for (View p = v; p != null; p = p == root ? null : (View) p.getParent())
            if (p.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    private String describe(View v) {
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
        String text = v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof ImageView && v.getContentDescription() != null ? "[" + v.getContentDescription() + "]" : "";
        return name + " " + v.getClass().getSimpleName() + (text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"");
    }

    private void printTree(View root, String indent) {
        for (View v : views(root)) {
            if (!v.isShown()) continue;
            if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
                System.out.println(indent + describe(v) + " (" + count + " rows)");
                for (int i = 0; i < count; i++) {
                    StringBuilder row = new StringBuilder();
                    for (String text : texts(list.getAdapter().getView(i, null, list))) row.append(" | ").append(text);
                    System.out.println(indent + "  row " + i + row);
                }
            } else if (v instanceof TextView || v.getId() > 0 && !(v instanceof ViewGroup)) {
                System.out.println(indent + describe(v));
            }
        }
    }

    public void print() {
        Activity top = top();
        CharSequence title = top.getActionBar() != null ? top.getActionBar().getTitle() : top.getTitle();
        System.out.println("== " + top.getClass().getSimpleName() + " \"" + title + "\"");
        printTree(top.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTree(dialog.getWindow().getDecorView(), "    ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) notes.add("toast: " + text(toasts.get(toastsShown)));
        for (; smsShown < ShadowSmsDevice.SENT.size(); smsShown++) notes.add("sms: " + ShadowSmsDevice.SENT.get(smsShown));
        for (String note : notes) System.out.println("  " + note.replace("\r\n", "\\n").replace("\n", "\\n"));
        notes.clear();
        System.out.println();
    }

    // texts shown by the TextViews below root (a list row, a toast's custom view)
    private static List<String> texts(View root) {
        List<String> res = new ArrayList<>();
        for (View c : views(root))
            if (visibleIn(c, root) && c instanceof TextView && ((TextView) c).getText().length() > 0)
                res.add(((TextView) c).getText().toString().replace("\n", "\\n"));
        return res;
    }

    // text of a toast: its own text, or the texts of its custom view
    private static String text(Toast toast) {
        if (toast.getView() == null) return ReflectionHelpers.getField(Shadow.extract(toast), "text");
        return String.join(" | ", texts(toast.getView()));
    }
}
