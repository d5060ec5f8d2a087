/*
 * Shows a message in a custom confirmation dialog with an accept button and an optional cancel
 * button. newInstance stores the message and the cancel flag in the fragment arguments, and
 * onCreate copies them into fields. onCreateDialog then builds the view from those fields, so
 * newInstance is the way to create the fragment. Taps are passed only to the listener given by
 * setListener, if there is one, and the fragment does nothing else on a tap.
 */
package com.obvaria.schoolbustracker.supervisor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;

public class YesCancelDialogFragment extends DialogFragment {
	// Store instance variables
	private String msg;
	private boolean showCancelButton;
	private YesCancelClickDialogListener listener;


	// newInstance constructor for creating fragment with arguments
	public static YesCancelDialogFragment newInstance(final String msg, final boolean showCancelButton) {
		YesCancelDialogFragment fragmentFirst = new YesCancelDialogFragment();
		Bundle args = new Bundle();
		// The key strings must be identical to those read in onCreate.
		args.putString("msg.code", msg);
		args.putBoolean("show.cancel.button.code", showCancelButton);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, msg is null (blank message) and the flag is false, so the cancel
		// button is hidden.
		if (getArguments() != null) {
			msg = getArguments().getString("msg.code");
			showCancelButton = getArguments().getBoolean("show.cancel.button.code");
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with a null parent because the AlertDialog hosts the view, so layout params on
		// the root element are not applied.
		final View view = inflater.inflate(R.layout.fragment_confirm_dialog, null);

		final TextView messageTv = (TextView) view.findViewById(R.id.messageTv);
		FontUtils.setTypeFace(getActivity(), messageTv, FontUtils.Font.LATO_BOLD, false, false);

		final TextView cancelarBtnTv = (TextView) view.findViewById(R.id.cancelarBtnTv);
		FontUtils.setTypeFace(getActivity(), cancelarBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		final TextView aceptarBtnTv = (TextView) view.findViewById(R.id.aceptarBtnTv);
		FontUtils.setTypeFace(getActivity(), aceptarBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		messageTv.setText(msg);

		// GONE removes the cancel button from the layout entirely, leaving the accept button alone
		// in the dialog.
		if (showCancelButton) {
			cancelarBtnTv.setVisibility(View.VISIBLE);
		} else {
			cancelarBtnTv.setVisibility(View.GONE);
		}

		aceptarBtnTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Without a listener a tap is ignored, and the dialog stays open because nothing
				// here dismisses it.
				if (listener != null) {
					listener.yesClick();
				}
			}
		});

		cancelarBtnTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (listener != null) {
					listener.cancelClick();
				}
			}
		});

		builder.setView(view);
		return builder.create();
	}


	/**
	 * Stored only in this field and not in the arguments Bundle.
	 */
	public void setListener(YesCancelClickDialogListener listener) {
		this.listener = listener;
	}

	public interface YesCancelClickDialogListener {
		void yesClick();

		void cancelClick();
	}
}
