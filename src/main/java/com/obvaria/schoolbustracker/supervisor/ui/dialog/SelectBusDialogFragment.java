/*
 * Lets the user pick one bus of a route from a spinner inside a custom dialog. newInstance stores
 * the route-and-buses parcelable and the route name in the arguments, onCreate restores them, and
 * onCreateDialog titles the dialog with the name and fills the spinner through the inner adapter.
 * Two shared marker objects sit in the list as the prompt row and the no-bus row, and the adapter
 * tells them apart by reference. Accept and cancel taps go to the listener, and the caller then
 * reads the choice with getSelectedBus, which needs onCreateDialog to have run first.
 */
package com.obvaria.schoolbustracker.supervisor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorBus;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorRoutesBuses;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectBusDialogFragment extends DialogFragment {
	/**
	 * Marker rows are recognised by identity (==) and not by content, so only the instance held
	 * tells the prompt row from the no-bus row.
	 */
	public static final AltSupervisorBus DUMMY_CLICK_TO_SELECT_BUS = new AltSupervisorBus("", "", "0", "0", "", "", "0", "", "");
	public static final AltSupervisorBus DUMMY_EMPTY_BUS_LIST_BUS = new AltSupervisorBus("", "", "0", "0", "", "", "0", "", "");

	// Store instance variables
	private AltSupervisorRoutesBuses asrb;
	private String routeName;
	private AltSelectBusClickDialogListener listener;
	private Spinner busSpinner;

	// newInstance constructor for creating fragment with arguments
	public static SelectBusDialogFragment newInstance(final AltSupervisorRoutesBuses asrb, final String routeName) {
		SelectBusDialogFragment fragmentFirst = new SelectBusDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("asrb.code", asrb);
		args.putString("route.name.code", routeName);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// onCreateDialog dereferences asrb without a null check, so a non-null value must come
			// in through newInstance.
			asrb = getArguments().getParcelable("asrb.code");
			routeName = getArguments().getString("route.name.code");
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.fragment_select_bus_dialog, null);

		final TextView messageTv = (TextView) view.findViewById(R.id.messageTv);
		// The route name is appended after a space to the localised title, and a null name is
		// concatenated as the text "null".
		messageTv.setText(getString(R.string.alt_sel_bus_dialog_title) + " " + routeName);
		FontUtils.setTypeFace(getActivity(), messageTv, FontUtils.Font.LATO_BOLD, false, false);

		busSpinner = (Spinner) view.findViewById(R.id.busSpinner);
		final List<AltSupervisorBus> spBuses = new ArrayList<>();
		// For a null or empty list the rows are [no-bus marker]. One bus gives [bus], which the
		// spinner shows selected at position 0. Three buses give [prompt, b1, b2, b3], so the
		// prompt is selected first.
		if (asrb.getBuses() == null || asrb.getBuses().isEmpty()) {
			spBuses.add(DUMMY_EMPTY_BUS_LIST_BUS);
		} else {
			if (asrb.getBuses().size() > 1) {
				spBuses.add(DUMMY_CLICK_TO_SELECT_BUS);
			}
			spBuses.addAll(asrb.getBuses());
		}
		AltSupBusSpinnerArrayAdapter adapter = new AltSupBusSpinnerArrayAdapter(getActivity(),
				R.layout.alt_sup_bus_spinner_item, spBuses);
		busSpinner.setAdapter(adapter);


		final TextView cancelarBtnTv = (TextView) view.findViewById(R.id.cancelarBtnTv);
		FontUtils.setTypeFace(getActivity(), cancelarBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		final TextView aceptarBtnTv = (TextView) view.findViewById(R.id.aceptarBtnTv);
		FontUtils.setTypeFace(getActivity(), aceptarBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		aceptarBtnTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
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

	public void setListener(final AltSelectBusClickDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the row the spinner shows, which may be either marker, so a caller must compare it
	 * with the two constants by reference before treating it as a real bus. busSpinner is null
	 * until onCreateDialog has run.
	 */
	public AltSupervisorBus getSelectedBus() {
		return (AltSupervisorBus) busSpinner.getSelectedItem();
	}

	public interface AltSelectBusClickDialogListener {
		void yesClick();

		void cancelClick();
	}

	/**
	 * A row view cache stored as the view's tag, so recycled rows skip findViewById and font
	 * setup.
	 */
	private static class AltSupBusItemHolder {
		TextView nombreTv;
		TextView asientosTv;
	}

	private class AltSupBusSpinnerArrayAdapter extends ArrayAdapter<AltSupervisorBus> {
		private int resource;
		private LayoutInflater inflater;

		public AltSupBusSpinnerArrayAdapter(Context context, int resourceId, List<AltSupervisorBus> objects) {
			super(context, resourceId, objects);
			resource = resourceId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern
			AltSupBusItemHolder holder = null;

			// A null convertView means there is no row to reuse: a new one is inflated, its fonts
			// are set once and its holder is attached as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				holder = new AltSupBusItemHolder();
				holder.nombreTv = (TextView) convertView.findViewById(R.id.nombreTv);
				FontUtils.setTypeFace(getActivity(), holder.nombreTv, FontUtils.Font.LATO_BOLD, false, false);
				holder.asientosTv = (TextView) convertView.findViewById(R.id.asientosTv);
				FontUtils.setTypeFace(getActivity(), holder.asientosTv, FontUtils.Font.LATO_REGULAR, false, false);
				convertView.setTag(holder);
			} else {
				holder = (AltSupBusItemHolder) convertView.getTag();
			}

			AltSupervisorBus bus = getItem(position);
			// Reference comparison matches only the exact marker instances, never a real bus with
			// equal fields.
			if (DUMMY_CLICK_TO_SELECT_BUS == bus) {
				holder.nombreTv.setText(getActivity().getText(R.string.sel_route_click_to_select));
				// Seat visibility is set in every branch because a recycled row may come from a
				// branch that left it hidden or shown.
				holder.asientosTv.setVisibility(View.GONE);
			} else if (DUMMY_EMPTY_BUS_LIST_BUS == bus) {
				holder.nombreTv.setText(getActivity().getText(R.string.alt_sel_bus_ruta_sin_bus_asignado));
				holder.asientosTv.setVisibility(View.GONE);
			} else {
				holder.nombreTv.setText(bus.getBus());
				holder.asientosTv.setVisibility(View.VISIBLE);
				// For example, a seat value of 40 shows as "S: 40".
				holder.asientosTv.setText("S: " + bus.getSeats());
			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The open drop-down reuses the same row layout and binding as the closed spinner.
			return getView(position, convertView, parent);
		}
	}
}
