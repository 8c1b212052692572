/*
 * Assigns the four view fields of BlePairConfirmActivity from the views with matching ids, and
 * nulls them again on unbind. The one-argument constructor searches the activity's decor view.
 * Each lookup throws if its id is missing or holds a view of another type, and names the field in
 * the message.
 */
package ro.fentara.forddashcam.ui.activities.ble_pair_confirm;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.fentara.forddashcam.R;

public class BlePairConfirmActivity_ViewBinding implements Unbinder {
  private BlePairConfirmActivity target;

  public BlePairConfirmActivity_ViewBinding(BlePairConfirmActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BlePairConfirmActivity_ViewBinding(BlePairConfirmActivity target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.ivDashCam, "field 'imageView'", ImageView.class);
    target.buttonYes = Utils.findRequiredViewAsType(source, R.id.btnYes, "field 'buttonYes'", Button.class);
    target.buttonNo = Utils.findRequiredViewAsType(source, R.id.btnNo, "field 'buttonNo'", Button.class);
    target.tvPleaseConfirmMiddle = Utils.findRequiredViewAsType(source, R.id.tvPleaseConfirmMiddle, "field 'tvPleaseConfirmMiddle'", TextView.class);
  }

  @Override
  public void unbind() {
    BlePairConfirmActivity target = this.target;
    // Nulling target makes unbind single-use: a second call throws instead of silently clearing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.buttonYes = null;
    target.buttonNo = null;
    target.tvPleaseConfirmMiddle = null;
  }
}
