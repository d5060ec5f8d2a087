/*
 * Shows a message in a custom dialog with an accept button, an optional cancel button and a text
 * entry field. newInstance packs the message and the cancel flag into the fragment arguments, and
 * onCreate reads them back into fields. onCreateDialog then builds the views from those fields, so
 * the arguments must be in place before the framework creates the fragment. Button taps are only
 * forwarded to the listener given through setListener, and the fragment takes no other action on a
 * tap.
 */
package com.obvaria.schoolbustracker.supervisor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;

public class EditDialogFragment extends DialogFragment {
	private EditText txtVoice;
	// Store instance variables
	private String msg;
	private boolean showCancelButton;
	private YesCancelClickDialogListener listener;


	// newInstance constructor for creating fragment with arguments
	public static EditDialogFragment newInstance(final String msg, final boolean showCancelButton) {
		EditDialogFragment fragmentFirst = new EditDialogFragment();
		Bundle args = new Bundle();
		// These keys must match the ones read in onCreate; a mismatch leaves a null message and a
		// false flag, which hides the cancel button.
		args.putString("msg.code", msg);
		args.putBoolean("show.cancel.button.code", showCancelButton);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment built by the plain constructor has no arguments, so msg stays null (empty
		// text) and showCancelButton stays false.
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
		final View view = inflater.inflate(R.layout.fragment_edit_dialog, null);

		final TextView messageTv = (TextView) view.findViewById(R.id.messageTv);
		FontUtils.setTypeFace(getActivity(), messageTv, FontUtils.Font.LATO_BOLD, false, false);

		final TextView cancelarBtnTv = (TextView) view.findViewById(R.id.cancelarBtnTv);
		FontUtils.setTypeFace(getActivity(), cancelarBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		final TextView aceptarBtnTv = (TextView) view.findViewById(R.id.aceptarBtnTv);
		FontUtils.setTypeFace(getActivity(), aceptarBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		txtVoice = (EditText) view.findViewById(R.id.txtVoice);

		messageTv.setText(msg);

		// GONE rather than INVISIBLE, so the hidden cancel button takes no room in the layout.
		if (showCancelButton) {
			cancelarBtnTv.setVisibility(View.VISIBLE);
		} else {
			cancelarBtnTv.setVisibility(View.GONE);
		}

		aceptarBtnTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The listener may be unset, and a tap then does nothing.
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
	 * Kept only in this field and not in the arguments Bundle, so it must be set on every instance
	 * that is shown.
	 */
	public void setListener(YesCancelClickDialogListener listener) {
		this.listener = listener;
	}

	public interface YesCancelClickDialogListener {
		void yesClick();

		void cancelClick();
	}
}
