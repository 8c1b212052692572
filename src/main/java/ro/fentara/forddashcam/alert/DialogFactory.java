/*
 * Builds androidx AlertDialogs for an about box, errors, warnings, info and two Bluetooth prompts
 * through one shared singleton. The singleton remembers the last dialog created and what kind it
 * is. Every create method replaces the stored dialog and records its type; showDialog then shows
 * it and dismissDialog closes it. Each dialog's dismiss listener clears the stored reference only
 * if it still points at that dialog, so closing an older dialog leaves a newer one in place. The
 * Bluetooth prompts report the user's choice through a CompletationHandler: a non-null object for
 * the settings button, and null for cancel.
 */
package ro.fentara.forddashcam.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

/**
 * Final, with a private constructor, so INSTANCE is the only object and its two fields are shared
 * by every caller.
 */
public final class DialogFactory
{
	private static final DialogFactory INSTANCE = new DialogFactory();

	public static DialogFactory getInstance() {return INSTANCE;}

	/**
	 * The most recently created dialog; null before any create call and again after that dialog is
	 * dismissed.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Kind of the last created dialog. It is not reset on dismissal, so it can still report a
	 * prompt that is already closed.
	 */
	private DIALOG_TYPE dialog_type = DIALOG_TYPE.GENERIC;

	private DialogFactory()
	{
	}

	public DIALOG_TYPE getDialog_type(){return this.dialog_type;}
	/**
	 * Does nothing when no dialog is held. Dismissing fires onDialogDismissed, which clears the
	 * field.
	 */
	public void dismissDialog()
	{
		if(alertDialog != null)
			alertDialog.dismiss();
	}

	/**
	 * The identity check matters when a second dialog is created before the first closes: the
	 * first one's later dismissal must not drop the reference to the second.
	 */
	private void onDialogDismissed(DialogInterface dialog)
	{
		if(alertDialog == dialog)
			alertDialog = null;
	}

	/**
	 * Needs a create call first, because alertDialog is null until then and again once it is dismissed.
	 */
	public void showDialog(Activity activity)
	{
		if(!activity.isFinishing())
			alertDialog.show();
	}

	/**
	 * Lets callers tell which prompt the singleton last built; the about, error, warning and info
	 * dialogs all record GENERIC.
	 */
	public enum DIALOG_TYPE
	{
		GENERIC,
		MANUALY_DELETE_BLE_DEVICE,
		REQUEST_USER_TO_RESET_BT_ADAPTOR
	}

	public Dialog createAboutDialog(Context context) {
		// Inflating with a null root means no parent layout params are applied to the layout's
		// root view.
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_textview, null);
		TextView textView = dialogView.findViewById(R.id.text);
		SpannableString message = new SpannableString("This is a testing application");

		textView.setText(message);
		// -1 has every bit set, so the mask covers every auto-link kind. LinkMovementMethod makes
		// link spans in the text respond to taps.
		textView.setAutoLinkMask(-1);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Linkify.ALL combines web, email, phone and map address matches.
		Linkify.addLinks(message, Linkify.ALL);

		// The listener is empty, but passing one still creates the OK button, and clicking it
		// closes the dialog.
		DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {};
		alertDialog = new AlertDialog.Builder(context)
				.setTitle("About")
				.setOnDismissListener(this::onDialogDismissed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setView(dialogView)
				.create();

		this.dialog_type = DIALOG_TYPE.GENERIC;
		return alertDialog;
	}

	/**
	 * Same inflated layout and behavior as the about dialog, with the caller's text and an "Error"
	 * title.
	 */
	public Dialog createErrorDialog(Context context, String Message)
	{
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_textview, null);
		TextView textView = dialogView.findViewById(R.id.text);
		SpannableString message = new SpannableString(Message);

		textView.setText(message);
		textView.setAutoLinkMask(-1);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(message, Linkify.ALL);

		DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {};
		alertDialog = new AlertDialog.Builder(context)
				.setTitle("Error")
				.setOnDismissListener(this::onDialogDismissed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setView(dialogView)
				.create();

		this.dialog_type = DIALOG_TYPE.GENERIC;
		return alertDialog;
	}



	/**
	 * Error dialog without the inflated layout: the message is set directly, the title comes from
	 * a string resource, and OK dismisses the dialog and then passes null to the handler.
	 */
	public Dialog createErrorDialog(Context context, String message, CompletationHandler completationHandler)
	{
		alertDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.error_baseviewcontroller))
				.setOnDismissListener(this::onDialogDismissed)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
				// If the handler creates another dialog, the identity check in onDialogDismissed
				// keeps that new dialog stored.
				if(completationHandler != null)
					completationHandler.onTaskCompleted(null);
			}
		})
				.create();

		this.dialog_type = DIALOG_TYPE.GENERIC;
		return alertDialog;
	}

	/**
	 * Like the info dialog, plus the caller's icon and a "Warning" title.
	 */
	public Dialog createWarningDialog(Context context,Drawable Icon,  String Message)
	{
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_textview, null);
		TextView textView = dialogView.findViewById(R.id.text);
		SpannableString message = new SpannableString(Message);

		textView.setText(message);
		textView.setAutoLinkMask(-1);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(message, Linkify.ALL);

		DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {};
		alertDialog = new AlertDialog.Builder(context)
				.setIcon(Icon)
				.setTitle("Warning")
				.setOnDismissListener(this::onDialogDismissed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setView(dialogView)
				.create();

		this.dialog_type = DIALOG_TYPE.GENERIC;
		return alertDialog;
	}

	public Dialog createInfoDialog(Context context, String Message)
	{
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_textview, null);
		TextView textView = dialogView.findViewById(R.id.text);
		SpannableString message = new SpannableString(Message);

		textView.setText(message);
		textView.setAutoLinkMask(-1);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(message, Linkify.ALL);

		DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {};
		alertDialog = new AlertDialog.Builder(context)
				.setTitle("Info")
				.setOnDismissListener(this::onDialogDismissed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setView(dialogView)
				.create();

		this.dialog_type = DIALOG_TYPE.GENERIC;
			return alertDialog;
	}

	/**
	 * Prompt for a dashcam whose name is already in the phone's paired list. The message is
	 * "DashCam", the name and a resource string, joined by spaces. The type is set first so
	 * getDialog_type reports this prompt.
	 */
	public AlertDialog createManualDeletePairedPeripheralDialog(String peripheralName, Context context, CompletationHandler completationHandler)
	{
		this.dialog_type = DIALOG_TYPE.MANUALY_DELETE_BLE_DEVICE;
		alertDialog = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(context.getResources().getString(R.string.notification_baseviewcontroller))
				.setMessage("DashCam " + peripheralName + " " + context.getResources().getString(R.string.dashcam_already_exist_in_phone_paired_list))
				.setOnDismissListener(this::onDialogDismissed)
				.setNegativeButton(context.getResources().getString(R.string.go_to_bluettoth_settings), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						if(completationHandler != null)
							completationHandler.onTaskCompleted(new Object());

					}
				})
				.setPositiveButton(context.getResources().getString(R.string.cancel_baseviewcontroller), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						if(completationHandler != null)
							completationHandler.onTaskCompleted(null);
					}
				})
				.create();

		return alertDialog;
	}

	/**
	 * Same two-button protocol as the paired-device prompt, with a resource message asking the
	 * user to reset the Bluetooth adaptor.
	 */
	public AlertDialog requestUserToManualyResetBTadaptorDialog(Activity context, CompletationHandler completationHandler)
	{
		this.dialog_type = DIALOG_TYPE.REQUEST_USER_TO_RESET_BT_ADAPTOR;
		alertDialog =  new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(context.getResources().getString(R.string.notification_baseviewcontroller))
				.setMessage(context.getResources().getString(R.string.notification_to_reset_bt_adaptor))
				.setOnDismissListener(this::onDialogDismissed)
				.setNegativeButton(context.getResources().getString(R.string.go_to_bluettoth_settings), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						if(completationHandler != null)
							completationHandler.onTaskCompleted(new Object());

					}
				})
				.setPositiveButton(context.getResources().getString(R.string.cancel_baseviewcontroller), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						if(completationHandler != null)
							completationHandler.onTaskCompleted(null);
					}
				})
				.create();

		return alertDialog;
	}
}
