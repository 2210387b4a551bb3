/*
 * Helpers shared by the Robolectric tests. find looks views up by the text a user sees. Every
 * action that can start background work is followed by settle, which loops until no thread whose
 * name starts with nhl98- is running and the main looper is idle, so that assertions see finished
 * results.
 */
package io.obvenor.nhl98;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Drives the app as a user would: starts it, taps what a screen shows and answers its pickers. */
final class Screen {
  private Screen() {}

  /** A launcher started from the manifest's launcher entry, as Android starts it. */
  static LauncherActivity launcher() {
    Context context = RuntimeEnvironment.getApplication();
    // Asserts that the manifest's launch entry names LauncherActivity; setup then takes the
    // activity through create, start and resume.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
    return Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
  }

  /** Waits for the launcher's background jobs and runs what they hand back to the main thread. */
  static void settle() throws InterruptedException {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean waited = false;
      // After joining, the loop runs again, because a joined job may have posted its result to the
      // main looper or started another job.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().startsWith("nhl98-")) {
          thread.join();
          waited = true;
        }
      }
      // A job that ended before the look above has left its result on the main looper.
      if (!waited && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }

  /**
   * Depth-first walk of the view tree that adds matches to found and returns that same list.
   */
  static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        views(((ViewGroup) view).getChildAt(index), type, found);
      }
    }
    return found;
  }

  /**
   * Returns the first view in tree order whose whole text matches, and throws AssertionError when
   * none does.
   */
  static TextView find(Activity activity, String text) {
    for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
      if (view.getText().toString().equals(text)) {
        return view;
      }
    }
    throw new AssertionError("Not on screen: " + text);
  }

  static void tap(Activity activity, String text) throws InterruptedException {
    // performClick runs the click handler directly, without the touch handling that a real tap
    // goes through.
    find(activity, text).performClick();
    settle();
  }

  static String status(LauncherActivity launcher) {
    return launcher.status.getText().toString();
  }

  static AlertDialog dialog() {
    // The dialog shown most recently, so callers must act on a dialog before another one opens.
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static void press(int button) throws InterruptedException {
    dialog().getButton(button).performClick();
    settle();
  }

  /** Every text the latest dialog shows: title, message, its own views and buttons. */
  static String dialogText() {
    StringBuilder text = new StringBuilder();
    for (TextView view : views(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
      text.append(view.getText()).append('\n');
    }
    return text.toString();
  }

  /** Answers the picker that the activity opened last with the given file; returns its request. */
  static Intent pick(Activity activity, File file) throws InterruptedException {
    // Takes the latest startActivityForResult request and answers it with RESULT_OK and a file
    // Uri, as a document picker would.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    settle();
    return request.intent;
  }
}
