/*
 * Binds BlePairWaitActivity's two annotated fields by looking up required views of the expected
 * type. unbind nulls those fields and throws if it is called a second time.
 */
package ro.fentara.forddashcam.ui.activities.ble_pair_wait;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.fentara.forddashcam.R;

public class BlePairWaitActivity_ViewBinding implements Unbinder {
  private BlePairWaitActivity target;

  public BlePairWaitActivity_ViewBinding(BlePairWaitActivity target) {
    // The one-argument form searches the whole window decor view, so setContentView must already
    // have run.
    this(target, target.getWindow().getDecorView());
  }

  public BlePairWaitActivity_ViewBinding(BlePairWaitActivity target, View source) {
    this.target = target;

    target.ivDashCam = Utils.findRequiredViewAsType(source, R.id.ivDashCam, "field 'ivDashCam'", ImageView.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'buttonCancel'", Button.class);
  }

  @Override
  public void unbind() {
    BlePairWaitActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivDashCam = null;
    target.buttonCancel = null;
  }
}
