/*
 * Shows the result of a vote: a pager over the two photos held by BaseActivity, a row of dots
 * marking the current page, and a selector placed along a colour bar at a percentage. Creating the
 * view resets the activity's match opinion to -1, binds the views, then attaches listeners. After
 * the activity is created the selector moves to the overall match average. Swiping redraws the
 * dots and moves the selector to that page's average, and the continue button moves on to a new
 * MatchFragment.
 */
package com.pelsanex.matchmismatch.match;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.rating.AdapterRatingViewPager;
import com.pelsanex.matchmismatch.util.Util;

public class MatchSummaryFragment extends Fragment {

    private LinearLayout lLMatchSummaryDots;
    private ImageView iVMatchSummaryColorBar;
    private ImageView iVMatchSummarySelector;
    private ViewPager vPMatchSummaryPhotos;
    private Button bMatchSummaryContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.match_summary_fragment, container, false);
        // Order matters: initViews must run before initListeners, because the listeners are
        // attached to the pager and button it looks up.
        initVars();
        initViews(v);
        initListeners();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Places the selector at the overall voted match percent, the value shown for page 0;
        // false is the same flag the page listener passes for page 0.
        positionSelector();
    }

    private void positionSelector(){
        Util.positionSelector(
                getActivity(),
                iVMatchSummaryColorBar,
                iVMatchSummarySelector,
                ((BaseActivity) getActivity()).getTotalVotedMatchPercent(),
                false
        );
    }

    private void initVars() {
        ((BaseActivity) getActivity()).setMatchOpinion(-1);
    }

    private void initViews(View v) {
        vPMatchSummaryPhotos = (ViewPager) v.findViewById(R.id.vPMatchSummaryPhotos);
        String photoLeft = ((BaseActivity) getActivity()).getUrlPhotoLeft();
        String photoRight = ((BaseActivity) getActivity()).getUrlPhotoRight();

        // The adapter's getCount decides how many dots are drawn, both here and in the page
        // listener.
        vPMatchSummaryPhotos.setAdapter(new AdapterRatingViewPager(getActivity(), photoLeft, photoRight, false));

        iVMatchSummaryColorBar = (ImageView) v.findViewById(R.id.iVColorBar);
        iVMatchSummarySelector = (ImageView) v.findViewById(R.id.iVSelector);

        lLMatchSummaryDots = (LinearLayout) v.findViewById(R.id.lLMatchSummaryDots);
        bMatchSummaryContinue = (Button) v.findViewById(R.id.bMatchSummaryContinue);


        // Añadimos los indicadores al View Pager
        lLMatchSummaryDots.removeAllViews();
        // Draws one dot per adapter page; if the adapter has no pages the row stays empty.
        for (int i = 0; i < vPMatchSummaryPhotos.getAdapter().getCount(); i++) {
            ImageView dot = new ImageView(getActivity());
            Drawable d;
            if (i == 0) {
                // Por defecto, seleccionamos el primero de los elementos ViewPager
                d = getResources().getDrawable(R.drawable.match_summary_dot_selected);
            } else
                d = getResources().getDrawable(R.drawable.match_summary_dot);
            dot.setImageDrawable(d);
            lLMatchSummaryDots.addView(dot);
        }

    }

    private void initListeners() {
        bMatchSummaryContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((KogiActivity) getActivity()).navigateClearingStackTo(new MatchFragment(), R.id.rLBaseContentLayout);
            }
        });


        vPMatchSummaryPhotos.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Kept across page changes and starting at 0, so a position other than 0, 1 or 2
            // reuses the previous percent.
            int photoPercent = 0;

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the overall match average, page 1 the left photo's and page 2 the
                // right photo's, all read from the totals MatchWhyFragment stored on BaseActivity
                // after the vote.
                switch (position) {
                    case 0:
                        photoPercent = ((BaseActivity) getActivity()).getTotalVotedMatchPercent();
                        break;
                    case 1:
                        photoPercent = ((BaseActivity) getActivity()).getTotalVotedPhotoLeft();
                        break;
                    case 2:
                        photoPercent = ((BaseActivity) getActivity()).getTotalVotedPhotoRight();
                        break;
                }
                // Cambiamos los indicadores de posición en ViewPager
                lLMatchSummaryDots.removeAllViews();
                // The row is rebuilt from scratch rather than updated, so only the dot at position
                // is selected; with three pages, swiping to page 2 gives normal, normal, selected.
                for (int i = 0; i < vPMatchSummaryPhotos.getAdapter().getCount(); i++) {
                    ImageView dot = new ImageView(getActivity());
                    Drawable d;
                    if (i == position) {
                        d = getResources().getDrawable(R.drawable.match_summary_dot_selected);
                    } else
                        d = getResources().getDrawable(R.drawable.match_summary_dot);
                    dot.setImageDrawable(d);
                    lLMatchSummaryDots.addView(dot);
                }
                // The last argument is true for the per-photo pages and false for the overall
                // page.
                Util.positionSelector(getActivity(), iVMatchSummaryColorBar, iVMatchSummarySelector, photoPercent, position != 0);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Nothing to do here
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing to do here
            }
        });

    }

}
