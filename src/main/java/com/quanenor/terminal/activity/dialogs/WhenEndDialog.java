/*
 * Full-screen picker that reports a chosen number of minutes through TimeChoiceListener and then
 * closes itself. onCreate gives each fixed button its own click handler, and each handler sends
 * its value to the listener (if one is set) and dismisses the dialog. The "now" button sends 0 and
 * the "not now" button sends 99 through the same onTimeChosen call, while the cancel button calls
 * onCancel instead.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.quanenor.terminal.R;

public class WhenEndDialog extends Dialog {
  /**
   * Exactly one callback runs per tap: onTimeChosen for every value button, onCancel for the
   * cancel button.
   */
  public interface TimeChoiceListener {
    void onTimeChosen(int minutes);
    void onCancel();
  }

  /**
   * Optional. Each handler reads this field when it is clicked, so setting it after onCreate still
   * takes effect, and with no listener a tap just closes the dialog.
   */
  private TimeChoiceListener listener = null;

  public WhenEndDialog(Context context) {
    super(context);
  }

  public void setListener(TimeChoiceListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The title feature has to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.dialog_when_end);

    // Makes the dialog fill the screen instead of wrapping its content.
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(params);

    // Each duration button follows the same pattern: notify with its minutes, then dismiss. For
    // example, the 10 button sends onTimeChosen(10).
    findViewById(R.id.dialog_when_end_2_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(2);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_4_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(4);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_6_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(6);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_8_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(8);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_10_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(10);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_15_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(15);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_20_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(20);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_30_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(30);
        }
        dismiss();
      }
    });

    findViewById(R.id.dialog_when_end_40_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(40);
        }
        dismiss();
      }
    });

    // Sends the fixed value 99 through the same callback as the durations, so a listener must tell
    // it apart from a real minute count.
    findViewById(R.id.dialog_when_end_not_now_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(99);
        }
        dismiss();
      }
    });

    // Sends 0 as the minute value.
    findViewById(R.id.dialog_when_end_now_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener!=null) {
          listener.onTimeChosen(0);
        }
        dismiss();
      }
    });


    // Cancel uses its own callback rather than a minute value, so listeners can tell an aborted
    // choice from any chosen time.
    Button cancelButton = (Button)findViewById(R.id.dialog_when_end_cancel_btn);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCancel();
        }
        dismiss();
      }
    });

  }

}
