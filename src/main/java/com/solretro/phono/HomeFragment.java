/*
 * Shows the stored balance on the home screen, read from the private "prefs" preferences under
 * "balance" with 0 when absent; a stored 12.5 shows as "₹12.5".
 */
package com.solretro.phono;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Home screen fragment showing the user's balance.
 */
public class HomeFragment extends Fragment {

    TextView mBalanceTextView = null;
    ImageView mHomeScreen = null;


    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.e("Alex ", "createview call");
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // The balance is read only when the view is built, so a balance changed later shows only
        // after the view is created again.
        float balance_amount = getActivity().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE).getFloat("balance", 0);

        mBalanceTextView = (TextView) rootView.findViewById(R.id.balance_text_view);
        mBalanceTextView.setText("₹" + balance_amount);

        mHomeScreen = (ImageView) rootView.findViewById(R.id.home_image_view);

        return rootView;
    }

}
