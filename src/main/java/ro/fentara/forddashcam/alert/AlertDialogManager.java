/*
 * Static helpers that build and show platform AlertDialog popups for an Activity. The overloads
 * differ only in which of title, message, icon and up to three buttons they set. Most follow one
 * path: style a TextView as a bold serif custom title, configure a non-cancelable builder, and
 * create the dialog. The dialog is then shown only while the activity is not finishing, and
 * afterwards the platform message view is centered. No state is kept between calls, and each call
 * builds a fresh dialog. keepDialogOnOrientationChanges stands apart and only resizes the window
 * of an existing dialog.
 */
package ro.fentara.forddashcam.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

/**
 * Holds no fields, so repeated calls never share anything; each call simply puts another dialog on
 * screen.
 */
public class AlertDialogManager
{

    /**
     * Function to display simple Alert Dialog
     *
     * @param context - activity showing the dialog
     * @param title   - alert dialog title
     * @param message - alert message
     * @param status  - pass null if you don't want an OK button
     */
    public static void showAlertDialog(Activity context, String title, String message, Boolean status)
    {
        // create() is called at once so that the title, message and optional button can be set on
        // the dialog object itself rather than on the builder.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        //Setting Dialog Title
        alertDialog.setTitle(title);
        //Setting Dialog Message
        alertDialog.setMessage(message);
        // Only nullness is tested, so Boolean.TRUE and Boolean.FALSE both add the OK button. With
        // null there is no button, and this dialog keeps the default cancelable setting, so the
        // back key still closes it.
        if (status != null)
        {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
        }

        // Showing a dialog for an activity that is finishing can fail because its window is going
        // away, so show is skipped in that case and the dialog is simply never displayed.
        if (context != null && !context.isFinishing())
        {
            alertDialog.show();
        }
    }

    /**
     * Icon variant of the single-OK message box. Any exception from setting the icon is printed
     * and ignored, so the message still appears without an icon.
     */
    public static void showAlert(Activity act, Drawable icn, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        if (icn != null) {
            try {
                builder.setIcon(icn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.setMessage(message);
        // With cancelable false, the back key does nothing, so the OK button is the user's only
        // way to close this dialog.
        builder.setCancelable(false);
        // OK is put in the negative slot. The slot only decides where the button sits and which
        // index the click reports; the label is what the user reads.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();
        // The message view is looked up after show() because the dialog's layout is installed when
        // it is first shown. When show was skipped the lookup may return null, which the check
        // covers.
        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Same dialog as the icon overload above, without the icon.
     */
    public static void showAlert(Activity act, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();
        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public static void showAlert(Activity act, String title, String msg, String posMsg, String negMsg)
    {
        // The title is a hand-built TextView so it can be centered, black, 20 sp, bold serif, with
        // 10 px padding, instead of using the theme's title style.
        TextView titleText = new TextView(act);
        titleText.setText(title);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCustomTitle(titleText);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(negMsg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        // The positive listener does nothing itself. AlertDialog dismisses the dialog after any of
        // its buttons is clicked, so both buttons just close it.
        builder.setPositiveButton(posMsg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();
        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Single-button titled variant. Unlike the overload above it, create, show and the centering
     * step run inside a try, so any exception is printed instead of reaching the caller.
     */
    public static void showAlert(Activity act, String title, String msg, String negMsg)
    {
        TextView titleText = new TextView(act);
        titleText.setText(title);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCustomTitle(titleText);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(negMsg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alrtDlg = null;
        try {
            alrtDlg = builder.create();
            if (act != null && !act.isFinishing())
                alrtDlg.show();

            TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
            if (txt != null)
                txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * The positive button is added only when a listener is given. With a null listener the dialog
     * has no buttons and, being non-cancelable, stays up until code dismisses it.
     */
    public static void showAlert(Activity act, String title, String msg, String posMsg, OnClickListener listener)
    {
        TextView titleText = new TextView(act);
        titleText.setText(title);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCustomTitle(titleText);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if(listener != null)
        {
            builder.setPositiveButton(posMsg, listener);
        }

        AlertDialog alrtDlg = builder.create();
        // Exceptions from showing or centering are printed and swallowed, so the caller cannot
        // tell whether the dialog appeared.
        try
        {
            if (act != null && !act.isFinishing())
                alrtDlg.show();

            TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
            if (txt != null)
                txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Builds exactly the same dialog as the five-argument listener overload above.
     */
    public static void showAlert(Activity act, String title, String msg, String posMsg, OnClickListener listener, CompletationHandler completationHandler)
    {
        TextView titleText = new TextView(act);
        titleText.setText(title);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCustomTitle(titleText);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if(listener != null)
        {
            builder.setPositiveButton(posMsg, listener);
        }

        AlertDialog alrtDlg = builder.create();
        try
        {
            if (act != null && !act.isFinishing())
                alrtDlg.show();

            TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
            if (txt != null)
                txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        }catch(Exception ex){ex.printStackTrace();}
    }


    /**
     * Each button is added only when its listener is non-null, so a caller can leave out either
     * button by passing null. Here even the title view is built inside the try, so any failure is
     * only logged.
     */
    public static void showAlert(Activity act, String title, String msg, String pos, String neg, OnClickListener posListener, OnClickListener negListener)
    {
        try
        {
            TextView titleText = new TextView(act);
            titleText.setText(title);
            titleText.setPadding(10, 10, 10, 10);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextColor(Color.BLACK);
            titleText.setTextSize(20);
            titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setCustomTitle(titleText);
            builder.setMessage(msg);
            builder.setCancelable(false);
            if(negListener != null)
            {
                builder.setNegativeButton(neg, negListener);
            }
            if(posListener != null)
            {
                builder.setPositiveButton(pos, posListener);
            }

            AlertDialog alrtDlg = builder.create();
            if (act != null && !act.isFinishing())
                alrtDlg.show();

            TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
            if (txt != null)
                txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Three-button variant. The labels arrive in the order neg, pos, neu, but the listeners arrive
     * as pos, neg, neu. Each label pairs with the listener of the same slot, not the same
     * position: the second label goes with the seventh argument.
     */
    public static void showAlert(Activity act, String title, String msg, String neg, String pos, String neu, OnClickListener posListener, OnClickListener negListener, OnClickListener neuListener)
    {
        TextView titleText = new TextView(act);
        titleText.setText(title);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCustomTitle(titleText);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if(negListener != null)
        {
            builder.setNegativeButton(neg, negListener);
        }
        if(posListener != null)
        {
            builder.setPositiveButton(pos, posListener);
        }
        if(neuListener != null)
        {
            builder.setNeutralButton(neu, neuListener);
        }

        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();

        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Title-less variant: nothing is passed to setTitle or setCustomTitle, so the dialog shows
     * only the message and one closing button.
     */
    public static void showAlertWOtitle(Activity act, String msg, String negMsg)
    {
        TextView titleText = new TextView(act);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(negMsg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();

        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    }

    /**
     * Title-less single-button variant. As with the titled one, a null listener leaves the dialog
     * without any button.
     */
    public static void showAlertWOtitle(Activity act, String msg, String posMsg, OnClickListener listener)
    {
        TextView titleText = new TextView(act);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if(listener != null)
        {
            builder.setPositiveButton(posMsg, listener);
        }

        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();

        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Title-less two-button variant; each button appears only when its listener is non-null.
     */
    public static void showAlertWOtitle(Activity act, String msg, String pos, String neg, OnClickListener posListener, OnClickListener negListener)
    {
        TextView titleText = new TextView(act);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if(negListener != null)
        {
            builder.setNegativeButton(neg, negListener);
        }
        if(posListener != null)
        {
            builder.setPositiveButton(pos, posListener);
        }

        AlertDialog alrtDlg = builder.create();
        if (act != null && !act.isFinishing())
            alrtDlg.show();

        TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
        if (txt != null)
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Same layout and rules as the seven-argument titled showAlert, including printing and
     * swallowing any exception.
     */
    public static void showAlertDmSearchView(Activity act, String title, String msg, String pos, String neg, OnClickListener positiveListener, OnClickListener negativeListener)
    {
        try
        {
            TextView titleText = new TextView(act);
            titleText.setText(title);
            titleText.setPadding(10, 10, 10, 10);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextColor(Color.BLACK);
            titleText.setTextSize(20);
            titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setCustomTitle(titleText);
            builder.setMessage(msg);
            builder.setCancelable(false);
            if(negativeListener != null)
            {
                builder.setNegativeButton(neg, negativeListener);
            }
            if(positiveListener != null)
            {
                builder.setPositiveButton(pos, positiveListener);
            }

            AlertDialog alrtDlg = builder.create();
            if (act != null && !act.isFinishing())
                alrtDlg.show();

            TextView txt = (TextView) alrtDlg.findViewById(android.R.id.message);
            if (txt != null)
                txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }catch (Exception ex){ex.printStackTrace();}


    }

    //does not clip the dialog on rotation
    public static void keepDialogOnOrientationChanges(Dialog dialog)
    {
        // A fresh LayoutParams is filled from the window's current attributes, so only width and
        // height change when it is written back.
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // WRAP_CONTENT in both directions makes the window take its size from its content rather
        // than from a fixed width or height.
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
    }
}
