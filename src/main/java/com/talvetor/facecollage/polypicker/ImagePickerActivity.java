package com.talvetor.facecollage.polypicker;

import android.support.v7.app.AppCompatActivity;

public class ImagePickerActivity extends AppCompatActivity {
}
