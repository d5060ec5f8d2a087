/*
 * Renders one route stop as a pager page, with its name and a verified icon. newInstance stores
 * both values in the fragment's arguments Bundle, which the framework keeps across recreation, and
 * onCreateView reads them back when building the view.
 */
package com.obvaria.schoolbustracker.supervisor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;

public class RouteStopPageFragment extends Fragment {

    public static RouteStopPageFragment newInstance(String stopName, boolean stopVerified) {
        RouteStopPageFragment rspf = new RouteStopPageFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateView.
        args.putString("RouteStopPageFragment.stop.name", stopName);
        args.putBoolean("RouteStopPageFragment.stop.verified", stopVerified);
        rspf.setArguments(args);

        return rspf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_route_stop_item_page, container, false);

        TextView stopNameTv = (TextView) rootView.findViewById(R.id.stopNameTv);
        FontUtils.setTypeFace(getActivity(), stopNameTv, FontUtils.Font.LATO_BOLD, false, false);
        ImageView stopVerifiedIv = (ImageView) rootView.findViewById(R.id.verifiedIv);

        Bundle args = getArguments();
        stopNameTv.setText(args.getString("RouteStopPageFragment.stop.name"));
        // A missing flag reads as false, so the icon stays hidden.
        if (args.getBoolean("RouteStopPageFragment.stop.verified")) {
            stopVerifiedIv.setVisibility(View.VISIBLE);
        } else {
            stopVerifiedIv.setVisibility(View.GONE);
        }

        return rootView;
    }

}
