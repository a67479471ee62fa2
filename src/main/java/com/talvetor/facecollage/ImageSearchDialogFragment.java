package com.talvetor.facecollage;

import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;

public class ImageSearchDialogFragment extends DialogFragment {

    public interface ImageSelectedListener {
        void onImageSelected(Bitmap bitmap);
    }

    private ImageSelectedListener listener;

    public void setOnImageSelectedListener(ImageSelectedListener listener) {
        this.listener = listener;
    }
}
