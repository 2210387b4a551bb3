/*
 * Runs the game through SDL with a fixed argument list that points at a cartridge file in app
 * storage, then lays touch controls over the SDL layout. Each on-screen button and the direction
 * pad turn touches into key codes and report them with `onNativeKeyDown` and `onNativeKeyUp`.
 * Every overlay control except the Controls button is collected in `controls`, and that button
 * shows or hides all of them together. The pad keeps its own set of held directions and sends only
 * the changes on each touch event.
 */
package io.obvenor.nhl98;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
  /**
   * Index 0 is always the direction pad, because `onCreate` adds it first; the toggle reads its
   * visibility.
   */
  final ArrayList<View> controls = new ArrayList<>();

  @Override
  protected String[] getLibraries() {
    return new String[] {"SDL3", "main"};
  }

  @Override
  protected String[] getArguments() {
    // This is null when external storage is unavailable, so internal storage is used instead.
    var externalDir = getExternalFilesDir(null);
    var root = externalDir == null ? getFilesDir() : externalDir;
    return new String[] {
        "--no-launcher",
        "--rom",
        new File(root, "NHL98-USA.sfc").getAbsolutePath()
    };
  }

  int dp(float value) {
    // The 0.5 rounds to the nearest pixel. For example, 156 dp at density 2.625 gives 409.5 + 0.5,
    // which is cast to 410.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Without the SDL layout there is nowhere to attach controls, so none are built.
    if (mLayout == null) {
      return;
    }

    var dpad = new Dpad(this);
    var dpadParams = new RelativeLayout.LayoutParams(dp(156), dp(156));
    dpadParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    dpadParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    dpadParams.leftMargin = dp(16);
    dpadParams.bottomMargin = dp(16);
    mLayout.addView(dpad, dpadParams);
    controls.add(dpad);

    // `x` and `y` are dp margins from the aligned side and the bottom. Only L is measured from the
    // left.
    addKey("Y", KeyEvent.KEYCODE_A, RelativeLayout.ALIGN_PARENT_RIGHT, 120, 70);
    addKey("X", KeyEvent.KEYCODE_S, RelativeLayout.ALIGN_PARENT_RIGHT, 68, 122);
    addKey("B", KeyEvent.KEYCODE_Z, RelativeLayout.ALIGN_PARENT_RIGHT, 68, 18);
    addKey("A", KeyEvent.KEYCODE_X, RelativeLayout.ALIGN_PARENT_RIGHT, 16, 70);
    addKey("L", KeyEvent.KEYCODE_C, RelativeLayout.ALIGN_PARENT_LEFT, 16, 188);
    addKey("R", KeyEvent.KEYCODE_V, RelativeLayout.ALIGN_PARENT_RIGHT, 16, 188);
    // START and SELECT are both centred; their bottom margins of 16 and 68 dp stack SELECT above
    // START.
    var start = key("START", KeyEvent.KEYCODE_ENTER);
    var startParams = new RelativeLayout.LayoutParams(dp(86), dp(48));
    startParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    startParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    startParams.bottomMargin = dp(16);
    mLayout.addView(start, startParams);
    controls.add(start);
    var select = key("SELECT", KeyEvent.KEYCODE_SHIFT_RIGHT);
    var selectParams = new RelativeLayout.LayoutParams(dp(90), dp(45));
    selectParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    selectParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    selectParams.bottomMargin = dp(68);
    mLayout.addView(select, selectParams);
    controls.add(select);

    var toggle = new Button(this);
    toggle.setText("Controls");
    toggle.setAlpha(.65f);
    var toggleParams = new RelativeLayout.LayoutParams(dp(100), dp(45));
    toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    toggleParams.topMargin = dp(4);
    toggleParams.rightMargin = dp(8);
    mLayout.addView(toggle, toggleParams);
    toggle.setOnClickListener(view -> {
      // `GONE` also removes the controls from the layout, and every control is set to the same
      // state.
      int visibility =
          controls.get(0).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
      for (View control : controls) {
        control.setVisibility(visibility);
      }
    });
  }

  Button key(String text, int code) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(12);
    button.setAlpha(.58f);
    // Returning true consumes every event, so the button never handles a normal click. A finger
    // that slides off keeps the key held until it is lifted or the touch is cancelled.
    button.setOnTouchListener((view, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        onNativeKeyDown(code);
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        onNativeKeyUp(code);
      }
      return true;
    });
    return button;
  }

  void addKey(String text, int code, int alignment, int x, int y) {
    var button = key(text, code);
    var params = new RelativeLayout.LayoutParams(dp(54), dp(54));
    params.addRule(alignment);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    if (alignment == RelativeLayout.ALIGN_PARENT_RIGHT) {
      params.rightMargin = dp(x);
    } else {
      params.leftMargin = dp(x);
    }
    params.bottomMargin = dp(y);
    mLayout.addView(button, params);
    controls.add(button);
  }

  static class Dpad extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * These are the direction key codes currently reported as pressed.
     */
    Set<Integer> held = new HashSet<>();
    Dpad(Context context) {
      super(context);
      setAlpha(.58f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      paint.setColor(0xff243c50);
      canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 22, 22, paint);
      paint.setColor(Color.WHITE);
      paint.setTextAlign(Paint.Align.CENTER);
      // The text size and positions are fractions of the view size, so the labels scale with the
      // pad.
      paint.setTextSize(getWidth() / 7f);
      canvas.drawText("UP", getWidth() / 2f, getHeight() * .25f, paint);
      canvas.drawText("DOWN", getWidth() / 2f, getHeight() * .87f, paint);
      canvas.drawText("<", getWidth() * .16f, getHeight() * .56f, paint);
      canvas.drawText(">", getWidth() * .84f, getHeight() * .56f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      Set<Integer> next = new HashSet<>();
      int action = event.getActionMasked();
      if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
        for (int index = 0; index < event.getPointerCount(); index++) {
          // The pointer being lifted no longer counts as pressing.
          if (action == MotionEvent.ACTION_POINTER_UP && index == event.getActionIndex()) {
            continue;
          }
          // Positions are normalised to 0–1. Below 0.38 or above 0.62 on an axis presses that
          // direction, so a corner press gives two: x=0.2, y=0.2 sets LEFT and UP, while the
          // centre sets none.
          float x = event.getX(index) / getWidth();
          float y = event.getY(index) / getHeight();
          if (x < .38f) {
            next.add(KeyEvent.KEYCODE_DPAD_LEFT);
          }
          if (x > .62f) {
            next.add(KeyEvent.KEYCODE_DPAD_RIGHT);
          }
          if (y < .38f) {
            next.add(KeyEvent.KEYCODE_DPAD_UP);
          }
          if (y > .62f) {
            next.add(KeyEvent.KEYCODE_DPAD_DOWN);
          }
        }
      }
      // Keys are released before new ones are pressed. Comparing the old and new sets sends one
      // down and one up per direction, however many move events arrive in between.
      for (int key : held) {
        if (!next.contains(key)) {
          SDLActivity.onNativeKeyUp(key);
        }
      }
      for (int key : next) {
        if (!held.contains(key)) {
          SDLActivity.onNativeKeyDown(key);
        }
      }
      // On lift or cancel, `next` stays empty, so every held direction has just been released.
      held = next;
      return true;
    }
  }
}
