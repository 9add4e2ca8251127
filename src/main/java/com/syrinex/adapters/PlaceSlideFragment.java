package com.syrinex.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrinex.utils.Cashing;

/**
 * One tutorial page: the image cached under its position.
 */
public class PlaceSlideFragment extends Fragment {

    public PlaceSlideFragment() {
    }

    public PlaceSlideFragment(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(Cashing.loadImageFromStorage(getArguments().getInt("position"), null));
        return image;
    }
}
