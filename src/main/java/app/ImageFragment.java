/*
 * Builds its view in code rather than from a layout. onCreateView makes a black, full-size
 * ImageView that finishes the host activity on tap. onViewCreated then loads the argument's image
 * into that same view with Glide, which ties the request to the fragment's lifecycle.
 */
package app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Shows the local image named by the "img_url" argument full screen; a tap closes the screen.
 */
public class ImageFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        // Finishing the activity closes everything that activity shows, not just this fragment.
        imageView.setOnClickListener(v -> requireActivity().finish());
        return imageView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments or no "img_url" key, url stays null and the screen stays plain black.
        String url = getArguments() == null ? null : getArguments().getString("img_url");
        if (url != null) {
            // The cast holds because onCreateView returns the ImageView itself as the root view;
            // wrapping it in another layout would make this throw.
            Glide.with(this).load(url).into((ImageView) view);
        }
    }
}
