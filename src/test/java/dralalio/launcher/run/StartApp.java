package dralalio.launcher.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import dralalio.launcher.backend.NetworkClient;
import dralalio.launcher.standin.StreamServer;
import dralalio.launcher.standin.WeatherServer;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric plays the system, creates the application from the
 * manifest and opens the activity that answers the HOME intent, then this prints what its screen
 * shows. The weather and stream stand-ins from stubs/ run meanwhile, BACKEND_URL and STREAM_URL
 * pointing at them. Run by README's start command (mvn test-compile exec:exec); not a test (no
 * Test in the name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The backends the app calls: the stand-ins from stubs/, on this machine
        WeatherServer weatherServer = new WeatherServer();
        StreamServer streamServer = new StreamServer();
        try {
            String backendUrl = weatherServer.start();
            String streamUrl = streamServer.start();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(NetworkClient.KEY_BACKEND_URL, backendUrl)
                    .putString(NetworkClient.KEY_STREAM_URL, streamUrl).commit();
            System.out.println("weather backend " + backendUrl);
            System.out.println("stream backend " + streamUrl);
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
            Class<? extends Activity> activityClass =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, home).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("application " + context.getClass().getName());
            System.out.println("started " + activityClass.getName());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            streamServer.stop();
            weatherServer.stop();
        }
    }

    /** One line a visible view: its class, id and text; a list shows each bound row. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 != 0x7f ? ""
                : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
