/*
 * Lets the user pick the order (hot or ugly first), couples or singles, and a gender type. On
 * Continue it builds the ranking URL from those choices and stores it on the BaseActivity along
 * with the couple flags, gallery option and a zero offset, then opens GalleryDetailFragment.
 * clickCouple and clickSingle swap the order buttons' drawables and show the gender group that
 * fits the chosen kind. The detail fragment reads every value set here, so all setters run before
 * navigateTo.
 */
package com.pelsanex.matchmismatch.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;

public class GalleryFragment extends Fragment {

    private RadioGroup rGGalleryCoupleType,
            rgGallerySingleType,
            rGGalleryHotUgly,
            rGGalleryCoupleSingle;
    private RadioButton rBGalleryHot,
            rBGalleryUgly,
            rBGalleryCouple,
            rBGallerySingle;
    private Button bGalleryContinue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.gallery_fragment, container, false);

        initVars();
        initViews(v);
        initListeners();

        return v;
    }

    @Override
    public void onResume() {
        ((BaseActivity) getActivity()).setBarTittle(getString(R.string.bar_t_gallery));

        // When Single is checked on resume, clickSingle reapplies its drawables and group
        // visibility; with Couple checked nothing is changed here.
        if (rBGallerySingle.isChecked()) {
            clickSingle();
            Log.e(getTag(), "isChecked");
        }

        super.onResume();
    }

    private void initVars() {
    }

    private void initViews(View v) {
        rGGalleryHotUgly = (RadioGroup) v.findViewById(R.id.rGGalleryHotUgly);

        rGGalleryCoupleSingle = (RadioGroup) v.findViewById(R.id.rGGalleryCoupleSingle);
        rGGalleryCoupleType = (RadioGroup) v.findViewById(R.id.rGGalleryCoupleType);
        rgGallerySingleType = (RadioGroup) v.findViewById(R.id.rGGallerySingleType);

        rBGalleryHot = (RadioButton) v.findViewById(R.id.rBGalleryHot);
        rBGalleryUgly = (RadioButton) v.findViewById(R.id.rBGalleryUgly);

        rBGalleryCouple = (RadioButton) v.findViewById(R.id.rBGalleryCouple);
        rBGallerySingle = (RadioButton) v.findViewById(R.id.rBGallerySingle);

        bGalleryContinue = (Button) v.findViewById(R.id.bGalleryContinue);

        Log.e(getTag(), "initView");
    }

    public void clickCouple() {
        rBGalleryHot.setBackgroundResource(R.drawable.gallery_match_button);
        rBGalleryHot.setButtonDrawable(R.drawable.gallery_match_button);

        rBGalleryUgly.setBackgroundResource(R.drawable.gallery_mismatch_button);
        rBGalleryUgly.setButtonDrawable(R.drawable.gallery_mismatch_button);

        // INVISIBLE rather than GONE keeps the hidden group's space in the layout, so the view
        // positions do not shift when switching.
        rGGalleryCoupleType.setVisibility(View.VISIBLE);
        rgGallerySingleType.setVisibility(View.INVISIBLE);
    }

    public void clickSingle() {
        rBGalleryHot.setBackgroundResource(R.drawable.gallery_hot_button);
        rBGalleryHot.setButtonDrawable(R.drawable.gallery_hot_button);

        rBGalleryUgly.setBackgroundResource(R.drawable.gallery_ugly_button);
        rBGalleryUgly.setButtonDrawable(R.drawable.gallery_ugly_button);


        rGGalleryCoupleType.setVisibility(View.INVISIBLE);
        rgGallerySingleType.setVisibility(View.VISIBLE);
    }

    private void initListeners() {

        // Restyling is tied to clicks on these two buttons, not to the radio group's change
        // events.
        rBGalleryCouple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCouple();
            }
        });

        rBGallerySingle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickSingle();
            }
        });

        bGalleryContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean coupleUrl = false;
                String url;
                int offset = 0;
                String order;
                String gender = "";
                String gender1 = "";
                String gender2 = "";

                BaseActivity parentActivity = (BaseActivity) getActivity();

                // Only a checked hot button gives GALLERY_HOT_FIRST; the ugly button, or no
                // selection, gives GALLERY_UGLY_FIRST.
                order = rGGalleryHotUgly.getCheckedRadioButtonId() == R.id.rBGalleryHot ? Constants.GALLERY_HOT_FIRST : Constants.GALLERY_UGLY_FIRST;

                // The detail title picks match/hot or mismatch/ugly text from this flag.
                parentActivity.setMatchingOrHot(Constants.GALLERY_HOT_FIRST.equals(order));

                // Any state other than Couple checked, including no selection, takes the singles
                // branch.
                if (rGGalleryCoupleSingle.getCheckedRadioButtonId() == R.id.rBGalleryCouple) {

                    // Three placeholders are filled in order by the two genders and the sort
                    // order.
                    url = "http://server.example/projects/match/index.php?r=index/GetRankingByGender&user_gender1=%s&user_gender2=%s&limit=50&order=%s";
                    // Tells the detail screen to read user_match_total and show two photos per
                    // entry.
                    coupleUrl = true;
                    parentActivity.setCouples(true);

                    switch (rGGalleryCoupleType.getCheckedRadioButtonId()) {
                    case R.id.rBGalleryCoupleStraight:

                        gender1 = "M";
                        gender2 = "F";
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_COUPLE_STRAIGHT);

                        break;
                    case R.id.rBGalleryCoupleGayMale:

                        gender1 = "M";
                        gender2 = "M";
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_COUPLE_GAY);

                        break;
                    case R.id.rBGalleryCoupleGayFemale:

                        gender1 = "F";
                        gender2 = "F";
                        // Both gay couple choices store GALLERY_OPTION_COUPLE_GAY, so the detail
                        // title shows the same label for them.
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_COUPLE_GAY);

                        break;
                    // With no type checked, the gender values stay empty in the query, and
                    // GALLERY_OPTION_ALL adds no title label.
                    default:
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_ALL);
                        break;
                    }

                    // A straight couple choice, for example, yields user_gender1=M&user_gender2=F
                    // followed by the chosen order value.
                    url = String.format(url, gender1, gender2, order);

                } else {

                    // Two placeholders here, filled by the single gender and the sort order.
                    url = "http://server.example/projects/match/index.php?r=index/GetRankingByhot&user_gender=%s&limit=50&order=%s";

                    parentActivity.setCouples(false);

                    switch (rgGallerySingleType.getCheckedRadioButtonId()) {
                    case R.id.rBGallerySingleGirls:

                        gender = "F";
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_SINGLE_GIRLS);

                        break;
                    case R.id.rBGallerySingleBoys:

                        gender = "M";
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_SINGLE_BOYS);

                        break;
                    // With no type checked, the gender value stays empty and GALLERY_OPTION_ALL adds
                    // no title label.
                    default:
                        parentActivity.setGalleryOption(BaseActivity.GALLERY_OPTION_ALL);
                        break;
                    }

                    url = String.format(url, gender, order);
                }

                parentActivity.setGalleryUrl(url);
                parentActivity.setCoupleUrl(coupleUrl);
                // Resetting to 0 makes each Continue start the detail gallery from the first
                // batch, whatever offset an earlier visit reached.
                parentActivity.setCurrentOffset(offset);

                // The detail fragment replaces this screen in the activity's content layout and
                // reads the values stored above.
                parentActivity.navigateTo(new GalleryDetailFragment(), R.id.rLBaseContentLayout);
            }
        });
    }
}
