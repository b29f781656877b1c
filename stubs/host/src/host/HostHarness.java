// Stand-in for the Android host (the device that runs the app): starts an activity under
// Robolectric, replays a script of user steps, follows startActivity as Android would, and
// writes a PNG screenshot and a text dump of the visible views after each step.
// Run through stubs/host/start (see README); system properties: host.activity, host.extras,
// host.script, host.out.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class HostHarness {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private File out;
    private int step;
    private int toasts;
    private Dialog lastDialog;

    @Test
    public void run() throws Exception {
        backend.BackendServer.start();
        out = new File(System.getProperty("host.out", "target/screens"));
        out.mkdirs();
        Intent intent = new Intent();
        String name = System.getProperty("host.activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // When no launcher activity is found, this opens OnboardingActivity by name, whereas
            // Android would have no entry screen to start.
            name = found.isEmpty() ? "com.norteno.monitor.OnboardingActivity" : found.get(0).activityInfo.name;
            intent = main;
        } else if (!name.contains(".")) {
            name = "com.norteno.monitor." + name;
        }
        for (String kv : System.getProperty("host.extras", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
        }
        open(name, intent);
        settle(2);
        snap("start");
        String script = System.getProperty("host.script", "");
        if (!script.isEmpty()) {
            for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (stack.isEmpty()) {
                    System.out.println("[host] no activity left; stopping at: " + line);
                    break;
                }
                System.out.println("[host] " + line);
                perform(line);
                follow();
                snap(line);
            }
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private void open(String className, Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        if (!stack.isEmpty()) stack.peek().pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        if (!stack.isEmpty()) stack.peek().stop();
        stack.push(controller);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String cmd = words[0];
        String arg = line.substring(cmd.length()).trim();
        switch (cmd) {
            case "tap":
            case "longtap": {
                View v = find(arg);
                if (v == null) throw new IllegalStateException("no view: " + arg);
                while (!(cmd.equals("tap") ? v.isClickable() : v.isLongClickable()) && v.getParent() instanceof View
                        && !(v.getParent() instanceof AbsListView)) {
                    v = (View) v.getParent();
                }
                if (v.getParent() instanceof AbsListView && !(cmd.equals("tap") && v.hasOnClickListeners())) {
                    AbsListView list = (AbsListView) v.getParent();
                    int pos = list.getPositionForView(v);
                    if (cmd.equals("tap")) list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    else if (list.getOnItemLongClickListener() != null)
                        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
                } else if (cmd.equals("tap")) {
                    v.performClick();
                } else {
                    v.performLongClick();
                }
                settle(1);
                break;
            }
            case "type":
            case "code": {
                String id = arg.startsWith("\"") ? arg.substring(0, arg.indexOf('"', 1) + 1) : words[1];
                View v = find(id);
                if (!(v instanceof EditText)) throw new IllegalStateException("no text field: " + id);
                String text = arg.substring(id.length()).trim();
                ((EditText) v).setText(cmd.equals("code") ? backend.BackendServer.sentCode(text) : text);
                settle(0);
                break;
            }
            case "back":
                // Calls onBackPressed directly, while Android first delivers a back key event that
                // the activity or its views may handle before it reaches onBackPressed.
                top().onBackPressed();
                settle(1);
                break;
            case "dialog": {
                Dialog d = ShadowDialog.getLatestDialog();
                PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
                if ((d == null || !d.isShowing()) && pm != null && shadowOf(pm).isShowing()) {
                    // A popup menu on top: its item whose title contains the text.
                    MenuItem item = null;
                    for (int i = 0; i < pm.getMenu().size(); i++) {
                        if (pm.getMenu().getItem(i).getTitle().toString().contains(arg)) item = pm.getMenu().getItem(i);
                    }
                    if (item == null) throw new IllegalStateException("no menu choice: " + arg);
                    pm.dismiss();
                    shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(item);
                    settle(1);
                    break;
                }
                if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog showing");
                if (d instanceof AlertDialog) {
                    AlertDialog a = (AlertDialog) d;
                    int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                            : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
                    if (which != 0) {
                        a.getButton(which).performClick();
                    } else {
                        CharSequence[] items = a.getListView() == null ? null : ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(a)).getItems();
                        int idx = -1;
                        for (int i = 0; items != null && i < items.length; i++) {
                            if (items[i].toString().contains(arg)) idx = i;
                        }
                        if (idx >= 0) {
                            ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(a)).clickOnItem(idx);
                        } else {
                            View v = findIn(a.getWindow().getDecorView(), arg);
                            if (v == null) throw new IllegalStateException("no dialog choice: " + arg);
                            v.performClick();
                        }
                    }
                } else {
                    View v = findIn(d.getWindow().getDecorView(), arg);
                    if (v == null) throw new IllegalStateException("no dialog choice: " + arg);
                    v.performClick();
                }
                settle(1);
                break;
            }
            case "wait":
                settle(arg.isEmpty() ? 5 : Double.parseDouble(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Runs the main looper with the clock moving, while background work finishes. */
    private void settle(double seconds) throws InterruptedException {
        // Each pass moves the main looper's clock 100 ms ahead but sleeps only 50 ms of real time,
        // so app time runs ahead of the wall clock, unlike a device, where both advance together.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the screens the top activity asked for, and returns from the ones that finished. */
    private void follow() throws Exception {
        // Handles at most 10 screen changes per step; Android places no such limit on chains of
        // started or finished activities.
        for (int guard = 0; guard < 10 && !stack.isEmpty(); guard++) {
            Activity a = top();
            ShadowActivity sa = shadowOf(a);
            ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
            if (r != null) {
                Intent next = r.intent;
                if (next.getComponent() == null) {
                    // An intent with no component is only logged and dropped, whereas Android
                    // resolves it through the package manager, possibly to another app or a
                    // chooser.
                    System.out.println("[host] outside the app: " + next);
                    continue;
                }
                requests.push(r);
                open(next.getComponent().getClassName(), next);
                settle(2);
                continue;
            }
            if (a.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause();
                ShadowActivity.IntentForResult req = requests.isEmpty() ? null : requests.pop();
                if (!stack.isEmpty()) {
                    if (req != null && req.requestCode >= 0) {
                        shadowOf(top()).receiveResult(req.intent, sa.getResultCode(), sa.getResultIntent());
                    }
                    stack.peek().restart().resume();
                }
                done.stop().destroy();
                settle(1);
                continue;
            }
            break;
        }
    }

    private View find(String what) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View v = findIn(d.getWindow().getDecorView(), what);
            if (v != null) return v;
        }
        return findIn(top().getWindow().getDecorView(), what);
    }

    private View findIn(View root, String what) {
        String text = what.startsWith("\"") ? what.replace("\"", "") : null;
        if (text == null) {
            int id = root.getResources().getIdentifier(what, "id", root.getContext().getPackageName());
            View v = id != 0 ? root.findViewById(id) : null;
            if (v != null) return v;
            text = what;
        }
        View v = findText(root, text, true);
        return v != null ? v : findText(root, text, false);
    }

    /** First pass (clickable): an exact match on a clickable view, e.g. a button that repeats a title. */
    private View findText(View v, String text, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) return null;
        boolean eligible = !clickable || v.isClickable();
        if (eligible && v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (eligible && text.equals(String.valueOf(v instanceof TextView && ((TextView) v).length() == 0 ? ((TextView) v).getHint() : v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text, clickable);
                if (f != null) return f;
            }
        }
        if (!clickable && v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        return null;
    }

    private void snap(String label) throws Exception {
        String base = String.format("%02d-%s", step++, label.replaceAll("[^A-Za-z0-9]+", "_"));
        if (base.length() > 40) base = base.substring(0, 40);
        StringBuilder dump = new StringBuilder();
        if (stack.isEmpty()) {
            dump.append("(no activity: the app has closed)\n");
        } else {
            Activity a = top();
            dump.append("screen: ").append(a.getClass().getName()).append('\n');
            View decor = a.getWindow().getDecorView();
            png(decor, new File(out, base + ".png"));
            tree(decor, 0, dump);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                if (d != lastDialog) lastDialog = d;
                dump.append("dialog:\n");
                tree(d.getWindow().getDecorView(), 1, dump);
                if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                    CharSequence[] items = ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getItems();
                    if (items != null) for (CharSequence i : items) dump.append("  item: ").append(i).append('\n');
                }
                png(d.getWindow().getDecorView(), new File(out, base + "-dialog.png"));
            }
        }
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        if (pm != null && shadowOf(pm).isShowing()) {
            for (int i = 0; i < pm.getMenu().size(); i++) dump.append("menu item: ").append(pm.getMenu().getItem(i).getTitle()).append('\n');
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            dump.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Files.write(new File(out, base + ".txt").toPath(), dump.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("[host] wrote " + base + ".png/.txt (" + (stack.isEmpty() ? "closed" : top().getClass().getSimpleName()) + ")");
    }

    private void png(View root, File file) throws Exception {
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        root.draw(c);
        try (FileOutputStream fo = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
    }

    private void tree(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() > 0) {
            try {
                id = "#" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "#" + v.getId();
            }
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
        String extra = v instanceof WebView ? " url=" + shadowOf((WebView) v).getLastLoadedUrl() : "";
        if (v instanceof Checkable) extra += ((Checkable) v).isChecked() ? " [x]" : " [ ]";
        if (!v.isEnabled()) extra += " (disabled)";
        if (!text.isEmpty() || !id.isEmpty() || !extra.isEmpty()) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id);
            if (!text.isEmpty()) sb.append(" \"").append(text).append('"');
            sb.append(extra).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), depth + 1, sb);
        }
    }
}
