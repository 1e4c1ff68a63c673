/*
 * Shows a two-page pager, with the table of contents first and bookmarks second, each a
 * TocBmFragment built from the launching intent's "tocs" and "bms" extras. When either fragment
 * reports a selected entry through TocBmListener, the activity returns its page number as the
 * "page_no" result extra and finishes. Header buttons switch pages through onBtnClick, and an
 * underline indicator follows the pager.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.model.TocOrBm;
import mam.reader.ilibrary.view.MocoTextView;

public class PDFTocBmActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TocBmFragment.TocBmListener {

    UnderlinePageIndicator pagerIndicator;
    ViewPager pager;

    /**
     * Bound from the layout; it finishes without setting a result, so the caller receives
     * RESULT_CANCELED.
     */
    public void back(View view){
        finish();
    }

    public void onBtnClick(View view){
        // Any view other than the TOC button selects page 1, the bookmark list.
        if (view.getId()==R.id.pdf_toc_bm_activity_vTOC){
            pager.setCurrentItem(0);
        }else {
            pager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onTocItemSelected(int pageNo) {
        Intent intent = new Intent();
        intent.putExtra("page_no", pageNo);
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_toc_bm_activity);
        // initialize variables

        pagerIndicator = (UnderlinePageIndicator) findViewById(R.id.pdf_toc_bm_activity_pagerIndicator);
        pager = (ViewPager)findViewById(R.id.pdf_toc_bm_activity_pager);

        Intent intent = getIntent();

        // create fragments
        TocBmFragment f1 = new TocBmFragment();
        Bundle b1 = new Bundle();
        // show_what tells the fragment which key to read. The list goes under "tocs" here and
        // under "bms" below, matching the keys TocBmFragment reads.
        b1.putInt("show_what", TocBmFragment.SHOW_TOC);
        b1.putParcelableArrayList("tocs", intent.<TocOrBm>getParcelableArrayListExtra("tocs"));
        f1.setArguments(b1);

        TocBmFragment f2 = new TocBmFragment();
        Bundle b2 = new Bundle();
        b2.putInt("show_what", TocBmFragment.SHOW_BM);
        b2.putParcelableArrayList("bms", intent.<TocOrBm>getParcelableArrayListExtra("bms"));
        f2.setArguments(b2);

        ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
        fragmentArrayList.add(f1);
        fragmentArrayList.add(f2);

        // set adapter to view pager, set indicator to view pager
        TabPagerAdapter adapter = new
                TabPagerAdapter(getSupportFragmentManager(), fragmentArrayList, new String[]{"TOC", "Bookmark"});
        pager.setAdapter(adapter);
        // A limit of 2 keeps both pages alive, so neither fragment's view is rebuilt when
        // switching.
        pager.setOffscreenPageLimit(2);
        pagerIndicator.setViewPager(pager);
        // The listener is set on the indicator, because setViewPager makes the indicator the
        // pager's page-change listener and it forwards the events.
        pagerIndicator.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        MocoTextView tvToc = (MocoTextView) findViewById(R.id.pdf_toc_bm_activity_tvTOC);
        MocoTextView tvBm = (MocoTextView) findViewById(R.id.pdf_toc_bm_activity_tvBookmark);

        // set texts under pager to color white
        tvToc.setTextColor(Color.parseColor("#ffffff"));
        tvBm.setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
