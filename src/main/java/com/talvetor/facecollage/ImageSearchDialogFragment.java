/*
 * Lets the user search images by words and choose one to become a bitmap for the listener. A
 * search sends the encoded words to searchUrl on OkHttp's background thread, expects a JSON array
 * of image URLs and fills the grid on the UI thread, where Picasso loads each thumbnail. A tap
 * downloads that URL, decodes it, hands the bitmap to the listener and closes the dialog. Every
 * failure logs a warning and shows a toast.
 */
package com.talvetor.facecollage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageSearchDialogFragment extends DialogFragment {

    /** The search address; the URL-encoded words are appended to it. */
    public static String searchUrl = "http://images.example/search?q=";

    public interface ImageSelectedListener {
        void onImageSelected(Bitmap bitmap);
    }

    /**
     * One client serves both the search request and the picture download.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Must be set before the user taps a result, because the download callback calls it with no
     * null check.
     */
    private ImageSelectedListener listener;
    private EditText searchText;
    private GridView results;

    public void setOnImageSelectedListener(ImageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_search, container, false);
        searchText = (EditText) view.findViewById(R.id.searchText);
        results = (GridView) view.findViewById(R.id.results);
        view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so words made only of spaces count as empty and get the toast in
                // search.
                search(searchText.getText().toString().trim());
            }
        });
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                pick((String) parent.getItemAtPosition(position));
            }
        });
        return view;
    }

    private void search(String words) {
        if (words.length() == 0) {
            Toast.makeText(getActivity(), R.string.search_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Uri.encode escapes spaces and reserved characters, so "red car" is appended as
        // "red%20car".
        Request request = new Request.Builder().url(searchUrl + Uri.encode(words)).build();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, which is why
        // every UI step below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("ImageSearch", "search failed", e);
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final List<String> urls = new ArrayList<String>();
                try {
                    // The body must be a JSON array whose items are strings; anything else ends in
                    // JSONException and the failure toast, and the grid keeps its old results.
                    JSONArray arr = new JSONArray(response.body().string());
                    for (int i = 0; i < arr.length(); i++) {
                        urls.add(arr.getString(i));
                    }
                } catch (JSONException e) {
                    Log.w("ImageSearch", "bad answer", e);
                    showFailure();
                    return;
                }
                // The adapter is set on the UI thread, since views may only be touched there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults(urls);
                    }
                });
            }
        });
    }

    /**
     * Callable from any thread: the toast is always posted to the UI thread.
     */
    private void showFailure() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.search_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showResults(List<String> urls) {
        // The layout id 0 is never inflated, because getView is overridden and inflates
        // image_search_item itself.
        results.setAdapter(new ArrayAdapter<String>(getActivity(), 0, urls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as it is; only an empty slot inflates a new ImageView.
                ImageView imageView = (ImageView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.image_search_item, parent, false));
                // Picasso loads the URL in the background and puts it into the view later; the
                // cell returns at once.
                Picasso.with(getContext()).load(getItem(position)).into(imageView);
                return imageView;
            }
        });
    }

    private void pick(String url) {
        // The full picture is downloaded on a worker thread with the same client.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("ImageSearch", "download failed", e);
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The stream is decoded on the worker thread, so the UI thread only receives the
                // finished bitmap.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageSelected(bitmap);
                        // The dialog closes only after the listener has the bitmap.
                        dismiss();
                    }
                });
            }
        });
    }
}
