/*
 * Shows a paged gallery of ranked users built from batches fetched through a GalleryDetailLoader
 * under loader id 0. The loader uses the URL and offset stored on the BaseActivity. onCreate
 * prepares the shared item list, onCreateView builds the dialog, title and pager around it, and
 * onActivityCreated starts the first load. Each result is parsed into GalleryDetailItem entries
 * appended to that list, which the adapter also holds. Selecting the last page advances the
 * activity's offset by GALLERY_LIMIT and restarts the loader, while a failed later batch moves the
 * offset back.
 */
package com.pelsanex.matchmismatch.gallery;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.gallery.ws.GalleryDetailLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Kept so later batches reuse the same URL and only replace the offset before restarting the
     * loader.
     */
    private Bundle params;

    private ProgressDialog progressDialog;

    private TextView tVGalleryDetailTitleFirst,
            tVGalleryDetailTitleSecond;

    private ViewPager vPGalleryDetailPhotos;

    private boolean coupleUrl;

    /**
     * The same list instance is handed to the adapter, so entries appended in onLoadFinished show
     * up after notifyDataSetChanged.
     */
    private ArrayList<GalleryDetailItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so coupleUrl and the list exist when the adapter is built in
        // initViews.
        initVars();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.gallery_detail_fragment, container, false);

        initViews(v);
        initListeners();

        return v;
    }

    private void initVars() {
        coupleUrl = ((BaseActivity) getActivity()).isCoupleUrl();
        items = new ArrayList<GalleryDetailItem>();
    }

    private void initViews(View v) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_info_downloading));
        progressDialog.setCancelable(false);

        tVGalleryDetailTitleFirst = (TextView) v.findViewById(R.id.tVGalleryDetailTitleFirst);
        tVGalleryDetailTitleSecond = (TextView) v.findViewById(R.id.tVGalleryDetailTitleSecond);

        vPGalleryDetailPhotos = (ViewPager) v.findViewById(R.id.vPGalleryDetailPhotos);
        // The adapter's couple layout follows coupleUrl, while the title below follows isCouples;
        // GalleryFragment sets both from the same choice.
        vPGalleryDetailPhotos.setAdapter(new AdapterGalleryDetail(
                getActivity(), coupleUrl, items));

        setTitle();
    }

    private void setTitle() {

        BaseActivity parentActivity = (BaseActivity) getActivity();
        String title;

        // For example, couples with matching set gives the match text, a space and then the option
        // label, such as the straight label.
        if (parentActivity.isCouples()) {
            tVGalleryDetailTitleSecond.setText(R.string.gallery_detail_couples);
            title = getString(parentActivity.isMatchingOrHot() ?
                    R.string.gallery_detail_match : R.string.gallery_detail_mismatch);
        } else {
            tVGalleryDetailTitleSecond.setText(R.string.gallery_detail_singles);
            title = getString(parentActivity.isMatchingOrHot() ?
                    R.string.gallery_detail_hot : R.string.gallery_detail_ugly);
        }

        // GALLERY_OPTION_ALL, or any value outside the switch, adds no label, which leaves a trailing
        // space.
        title = title + " ";

        // Gallery options as set by GalleryFragment
        switch (parentActivity.getGalleryOption()) {
            case BaseActivity.GALLERY_OPTION_COUPLE_STRAIGHT:
                title = title + getString(R.string.gallery_detail_straight);
                break;
            case BaseActivity.GALLERY_OPTION_COUPLE_GAY:
                title = title + getString(R.string.gallery_detail_gay);
                break;
            // Both gay couple choices store GALLERY_OPTION_COUPLE_GAY, so they share one label.
            case BaseActivity.GALLERY_OPTION_SINGLE_GIRLS:
                title = title + getString(R.string.gallery_detail_female);
                break;
            case BaseActivity.GALLERY_OPTION_SINGLE_BOYS:
                title = title + getString(R.string.gallery_detail_male);
                break;
        }

        tVGalleryDetailTitleFirst.setText(title);
    }

    private void initListeners() {

        vPGalleryDetailPhotos.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // On the last page the next batch is requested; with 50 items, selecting index 49
            // triggers it.
            if (position >= items.size() - 1) {
                bringMoarPeople();
            }
        }
    });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The offset copied here is the one GalleryFragment reset to 0, so the first load starts
        // at the top of the ranking.
        params = new Bundle();
        params.putString("url", ((BaseActivity) getActivity()).getGalleryUrl());
        params.putInt("offset", ((BaseActivity) getActivity()).getCurrentOffset());

        progressDialog.show();

        getLoaderManager().initLoader(0, params, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Destroying loader 0 stops a result from arriving after the fragment is detached, so its
        // dialog is closed here.
        getLoaderManager().destroyLoader(0);
        progressDialog.dismiss();
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle params) {
        // Reads the URL and offset from the bundle given to initLoader or restartLoader, which is
        // always the params field.
        return new GalleryDetailLoader(getActivity(),
                params.getString("url"), params.getInt("offset"));
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {

        // Defaulting to 0 treats a missing or non-integer "responseCode" as a failure.
        int responseCode = 0;

        // A null response and a zero code take the same path. The offset is rolled back only when
        // items exist, because the first batch ran at the activity's offset without an increment.
        // For example, a failed batch at 100 sets the activity offset to 50, and the next
        // last-page selection computes 100 again.
        if (null == response) {
            progressDialog.dismiss();
            Toast.makeText(getActivity(), R.string.message_error_gallery_detail,
                    Toast.LENGTH_SHORT).show();
            // A failed next batch is asked for again, at the same offset, on the last page.
            if (!items.isEmpty())
                ((BaseActivity) getActivity()).setCurrentOffset(params.getInt("offset") - Constants.GALLERY_LIMIT);
        } else {
            try {
                responseCode = response.getInt("responseCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (0 == responseCode) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.message_error_gallery_detail,
                        Toast.LENGTH_SHORT).show();
                if (!items.isEmpty())
                    ((BaseActivity) getActivity()).setCurrentOffset(params.getInt("offset") - Constants.GALLERY_LIMIT);
            } else {

                try {
                    JSONArray data = response.getJSONArray("data");
                    // An empty batch shows the end message but still reaches updateUI, which
                    // closes the dialog.
                    if (data.length() <= 0) {
                        Toast.makeText(getActivity(), R.string.message_info_gallery_end,
                                Toast.LENGTH_SHORT).show();
                    }

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.getJSONObject(i);
                        long userId = o.getLong("user_id");
                        int userPhoto = 0;
                        // The photo number is read only for singles; couples keep 0 because the
                        // adapter uses fixed suffixes 1 and 2.
                        if (!coupleUrl) {
                            userPhoto = o.getInt("user_photo");
                        }
                        int totalScore = o.getInt(coupleUrl ? "user_match_total" : "user_photo_total");
                        int totalVotes = o.getInt("user_votes");
                        // Integer average with truncation, so a total of 17 over 4 votes gives 4;
                        // zero votes give 0 instead of dividing by zero.
                        int userScore = totalVotes == 0 ? 0 : totalScore / totalVotes;

                        items.add(new GalleryDetailItem(userId, userPhoto, userScore));
                    }

                } catch (JSONException e) {
                    // A bad entry stops the loop, but entries already added are kept and still
                    // shown by updateUI.
                    e.printStackTrace();
                }

                updateUI();
            }
        }
    }


    /**
     * Passes the same list back, notifies the adapter so every page is rebuilt, and closes the
     * dialog opened for the load.
     */
    private void updateUI() {
        ((AdapterGalleryDetail) vPGalleryDetailPhotos.getAdapter()).setItems(items);
        vPGalleryDetailPhotos.getAdapter().notifyDataSetChanged();
        progressDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }

    // Loads the next page of 50 entries
    private void bringMoarPeople() {
        progressDialog.show();
        // The step of 50 matches limit=50 in the query: offsets go 0, 50, 100. The activity copy
        // is updated as well, and set back when the batch fails.
        int newOffset = ((BaseActivity) getActivity()).getCurrentOffset() + Constants.GALLERY_LIMIT;
        ((BaseActivity) getActivity()).setCurrentOffset(newOffset);
        params.putInt("offset", newOffset);
        // restartLoader drops the current loader 0 and starts a new one with the updated bundle;
        // its result arrives in onLoadFinished and is appended.
        getLoaderManager().restartLoader(0, params, this);
    }
}
