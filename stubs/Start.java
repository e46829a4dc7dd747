// The start here, in place of a phone: publishes -Dapk as -Drelease with -Dnotes (split at ";"),
// serves it, starts MainActivity and posts each of -Dactions as the guest page would, printing
// every message the app sends back and each activity it starts. The action "allow" stands for the
// user granting "install unknown apps" in Settings.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.seldetia.directim.MainActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    UpdateServer.publish(
        new File(System.getProperty("apk")), System.getProperty("release"), System.getProperty("notes", "").split(";"));
    UpdateServer.serve();
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    int printed = 0;
    for (String action : System.getProperty("actions").split(" ")) {
      System.out.println("> " + action);
      if ("allow".equals(action)) shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
      else ShadowWebViewCompat.send(action);
      for (; printed < ShadowWebViewCompat.replies.size(); printed++) {
        System.out.println("< " + ShadowWebViewCompat.replies.get(printed));
      }
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.println("started " + started.getAction() + " " + started.getData() + " " + started.getType()
            + " flags 0x" + Integer.toHexString(started.getFlags()));
      }
    }
  }
}
