/*
 * Starts the app from the command line. launch reads the manifest and resolves the application
 * class; when that class cannot be loaded, it prints a report built by explain and fails.
 * Otherwise it runs Host through JUnitCore, so Robolectric boots Android around the app. Host
 * fills the launch intent with KEY=VALUE extras, starts its activity, follows any activities it
 * asks for, then performs each --call on the React instance. Both classes write through print,
 * which appends every line to the console and target/launch.txt; launch empties that file before
 * anything is printed.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as Android would, with Robolectric as the host (start.sh runs it):
 * {@code mvn -q test -Dtest=AppLauncher -Dlaunch.args="CRN=123<newline>--call<newline>ABC.show<newline>{...}"}.
 * Arguments (one a line in launch.args): {@code KEY=VALUE} is a string extra of the launch intent;
 * {@code --call Module.method arg...} calls a registered native module's @ReactMethod by name, as
 * JS would, once the screen has settled. The application class is the manifest's; while it is not
 * built the launcher names what keeps it out. Output goes to the console and target/launch.txt,
 * pictures of the windows to target/launch.png (then launch-2.png, ...).
 */
public class AppLauncher {
    /**
     * Appended to by every print call and emptied at the start of launch, so it holds one run.
     */
    static final Path OUT = Paths.get("target", "launch.txt");
    static final Path MANIFEST = Paths.get("src", "main", "AndroidManifest.xml");
    /**
     * Root of the sources that are not built; explain looks for name.java or name.kt under it.
     */
    static final Path PENDING = Paths.get("src", "pending", "java");

    @Test
    public void launch() throws Exception {
        // print only appends, so the previous run's output is removed first.
        Files.deleteIfExists(OUT);
        String manifest = new String(Files.readAllBytes(MANIFEST), StandardCharsets.UTF_8);
        String pkg = attr(manifest, "<manifest", "package");
        String appName = attr(manifest, "<application", "android:name");
        // A relative name is joined to the package: ".App" in package "a.b" gives "a.b.App".
        String appClass = appName.startsWith(".") ? pkg + appName : appName;
        if (!loadable(appClass)) {
            StringBuilder why = new StringBuilder("The app does not start yet: its application class "
                    + appClass + " (AndroidManifest.xml) is not built; its source waits in "
                    + PENDING + " because it does not compile yet.\n"
                    + "Classes it imports that are not built (\"missing\": no source in the tree):\n");
            // The app class starts in seen, so an import that leads back to it is not listed;
            // depth 1 indents its lines by two spaces.
            explain(appClass, pkg + ".", 1, new HashSet<>(Arrays.asList(appClass)), why);
            print(why.toString().stripTrailing());
            // Fails only after the report is printed, so launch.txt holds the reason.
            throw new AssertionError("The app does not start yet: " + appClass + " is not built");
        }
        // Host runs as a separate JUnit run under its own Robolectric runner; its failures are
        // collected here instead of thrown.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            String[] trace = failure.getTrace().split("\n");
            // Only the first 12 lines of each trace are kept: a 40-line trace prints 12, a 5-line
            // one all 5.
            print("The app stopped: " + String.join("\n", Arrays.copyOf(trace, Math.min(trace.length, 12))));
        }
        if (!result.wasSuccessful()) throw new AssertionError("The app stopped: see " + OUT);
    }

    /** The host's part, run in Robolectric's Android: application, activities, looper, window. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        /**
         * Counts the pictures show has taken; the first is named launch.png, the second
         * launch-2.png.
         */
        private int pictures;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            print("Application " + app.getClass().getName() + " created");
            List<String> args = args();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            int i = 0;
            // Reads extras up to the first "--call" and leaves i on it, or at the end when there
            // is none. For "CRN=123", "--call", "ABC.show", "{...}" the intent gets CRN=123 and i
            // stops at 1.
            for (; i < args.size() && !args.get(i).equals("--call"); i++) {
                // Limit 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value "b=c".
                String[] kv = args.get(i).split("=", 2);
                if (kv.length != 2) throw new IllegalArgumentException("not KEY=VALUE: " + args.get(i));
                intent.putExtra(kv[0], kv[1]);
            }
            Activity activity = start(intent);
            // Activities the first one asked for while starting are opened before any call.
            startNext();
            while (i < args.size()) {
                // A call runs from its "--call" to the next one or to the end. With i = 1 in the
                // example above no later "--call" exists, so end = 4, the target is "ABC.show" and
                // the arguments are ["{...}"]. A "--call" that is last, or directly followed by
                // another, gives end == i + 1.
                int end = args.subList(i + 1, args.size()).indexOf("--call");
                end = end < 0 ? args.size() : i + 1 + end;
                if (end == i + 1) throw new IllegalArgumentException("--call needs Module.method");
                call(activity, args.get(i + 1), args.subList(i + 2, end));
                i = end;
            }
        }

        private Activity start(Intent intent) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            print("Starting " + cls.getName() + " with extras " + bundle(intent.getExtras()));
            // setup() drives the activity through create, start, resume and visible; settle then
            // lets its posted and background work finish before the React root is read.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            if (activity instanceof ReactActivity) {
                ReactRootView root = ((ReactActivity) activity).getReactActivityDelegate().getReactRootView();
                print("React app \"" + root.getJSModuleName() + "\" started with launch options "
                        + bundle(root.getAppProperties()));
                List<String> names = new ArrayList<>();
                for (NativeModule module : catalyst(activity).getNativeModules()) names.add(module.getName());
                print("Native modules registered: " + names);
            }
            show(activity);
            return activity;
        }

        private void call(Activity activity, String target, List<String> callArgs) throws Exception {
            // Splits at the first dot only: "ABC.show" names module "ABC" and method "show".
            String[] mm = target.split("\\.", 2);
            print("JS calls " + target + "(" + String.join(", ", callArgs) + ")");
            Object value = catalyst(activity).callMethod(mm[0], mm[1], callArgs.toArray(new String[0]));
            if (value != null) print("  returned " + value);
            // The call may post work or ask for activities, so the looper is settled and new
            // activities are started before the next call.
            settle();
            startNext();
        }

        /** Starts the activities that the app asked for, as Android would. */
        private void startNext() throws Exception {
            Intent next;
            // Starting an activity can queue further intents; the loop polls again after each one,
            // so those are started too until the queue is empty.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent with no component names no activity of the app; it is logged and
                // skipped.
                if (next.getComponent() == null) {
                    print("Asked to start " + next + " (no activity of the app handles it)");
                    continue;
                }
                start(next);
            }
        }

        private CatalystInstance catalyst(Activity activity) {
            if (!(activity instanceof ReactActivity)) {
                throw new IllegalStateException(activity.getClass().getName() + " hosts no React app");
            }
            ReactRootView root = ((ReactActivity) activity).getReactActivityDelegate().getReactRootView();
            return root.getReactInstanceManager().getCurrentReactContext().getCatalystInstance();
        }

        private void show(Activity activity) throws IOException {
            if (activity.isFinishing()) print(activity.getClass().getSimpleName() + " finished itself");
            View decor = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            texts(decor, texts);
            print("Texts on screen of " + activity.getClass().getSimpleName() + ":");
            for (String text : texts) print("  " + text);
            // At least 1x1, since Bitmap.createBitmap rejects zero sizes, as a window not yet laid
            // out would have.
            int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target", ++pictures == 1 ? "launch.png" : "launch-" + pictures + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("Picture of the window (" + width + "x" + height + "): " + png);
        }

        private static void texts(View view, List<String> into) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                into.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    texts(((ViewGroup) view).getChildAt(c), into);
                }
            }
        }

        /**
         * Lets the app's background work and what it posts back run until the app is quiet: the
         * main looper stays idle through several rounds in a row (at most about five seconds).
         */
        private static void settle() throws InterruptedException {
            // Each round runs the main looper's ready tasks, sleeps 20 ms for background threads,
            // then counts a quiet round if the looper is idle; a busy round resets the count. Ten
            // quiet rounds in a row (about 200 ms) end it, or else 250 rounds, about 5 s of
            // sleeping.
            for (int round = 0, quiet = 0; round < 250 && quiet < 10; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            }
        }

        private static String bundle(Bundle bundle) {
            // A missing bundle prints "(none)", an empty one "{}".
            if (bundle == null) return "(none)";
            List<String> entries = new ArrayList<>();
            for (String key : bundle.keySet()) entries.add(key + "=" + bundle.get(key));
            return "{" + String.join(", ", entries) + "}";
        }
    }

    static List<String> args() {
        String value = System.getProperty("launch.args", "").trim();
        // An unset or blank property gives no arguments; only the whole value is trimmed, so each
        // line keeps its own spaces.
        return value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split("\n"));
    }

    /**
     * Synchronized so lines from different threads do not interleave; the file is reopened in
     * append mode for each line and flushed on println.
     */
    static synchronized void print(String line) {
        System.out.println(line);
        try (PrintWriter out = new PrintWriter(new FileOutputStream(OUT.toFile(), true), true,
                StandardCharsets.UTF_8)) {
            out.println(line);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String attr(String xml, String element, String name) {
        // Matches the element's opening tag and the named attribute inside it, never past a '>'.
        // The \b after the element stops "<application" from matching a longer tag name. For
        // <manifest package="a.b"> the first group is "a.b".
        Matcher m = Pattern.compile(Pattern.quote(element) + "\\b[^>]*?\\b" + Pattern.quote(name)
                + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
        if (!m.find()) throw new IllegalStateException("AndroidManifest.xml has no " + name + " on " + element);
        return m.group(1);
    }

    private static boolean loadable(String className) {
        try {
            // Passing false keeps static initializers from running; a LinkageError, meaning the
            // class is found but its dependencies fail, counts as not loadable.
            Class.forName(className, false, AppLauncher.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Lists the imports of a pending class's source that are not built, and theirs in turn for the
     * app's own classes and the application's direct imports.
     */
    private static void explain(String className, String appPackage, int depth, Set<String> seen,
            StringBuilder into) throws IOException {
        Path source = null;
        // When both a .java and a .kt file exist the .kt is used, being checked last.
        for (String ext : new String[] {".java", ".kt"}) {
            Path p = PENDING.resolve(className.replace('.', '/') + ext);
            if (Files.exists(p)) source = p;
        }
        if (source == null) return;
        // Matches whole-line single-type imports only, with or without ';' so Kotlin files match
        // too; static and wildcard imports are not matched.
        Matcher m = Pattern.compile("(?m)^import\\s+([\\w.]+)\\s*;?\\s*$")
                .matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
        while (m.find()) {
            String name = m.group(1);
            // seen is shared across the whole walk, so each name is listed once and import cycles
            // end.
            if (loadable(name) || !seen.add(name)) continue;
            String indent = "  ".repeat(depth);
            if (Files.exists(PENDING.resolve(name.replace('.', '/') + ".java"))
                    || Files.exists(PENDING.resolve(name.replace('.', '/') + ".kt"))) {
                into.append(indent).append(name).append(": waits in ").append(PENDING)
                        .append(", not compiling yet");
                // Recurses only into the application's direct imports and into classes of the
                // app's package; others get a single line.
                if (depth == 1 || name.startsWith(appPackage)) {
                    StringBuilder needs = new StringBuilder();
                    // The nested report is built apart so the line can say whether any name not
                    // listed before was found under it.
                    explain(name, appPackage, depth + 1, seen, needs);
                    into.append(needs.length() > 0 ? "; it needs:\n" + needs
                            : "; it needs only classes named above\n");
                } else {
                    into.append("\n");
                }
            } else {
                // An import that is neither built nor found under PENDING has no source in the
                // tree.
                into.append(indent).append(name).append(": missing\n");
            }
        }
    }
}
