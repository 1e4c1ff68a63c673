/*
 * Hosts a three-page pager of table of contents, bookmarks and memos for one book, built from the
 * launching intent's "chapters", "bookmarks" and "book_id" extras. TocFragment and
 * BookmarkFragment call back here when a row is tapped. The activity then returns the chosen
 * Chapter or Bookmark with RESULT_OK and closes. Closing by a selection or by Back plays the same
 * slide-down transition.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Bookmark;
import mam.reader.ilibrary.model.Chapter;

public class TOCActivity extends FragmentActivity implements BookmarkFragment.OnBookmarkClickListener, TocFragment.OnChapterClickListener {

    ViewPager pager;
    private AksaramayaApp app;

    @Override
    public void onBookmarkClick(Bookmark selectedBookmark) {
        finishWithBookmark(selectedBookmark);
    }

    @Override
    public void onChapterClick(Chapter selectedChapter) {
        finishWithChapter(selectedChapter);
    }

    /**
     * The caller reads the chapter from "selectedChapter", while a bookmark comes under
     * "selectedBookmark", so the extra that is present tells which kind was picked.
     */
    void finishWithChapter(Chapter selectedChapter) {
        Intent intent = new Intent();
        intent.putExtra("selectedChapter", selectedChapter);
        setResult(RESULT_OK, intent);
        finish();
        // Called right after finish so that this exit animation replaces the default one.
        overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
    }

    void finishWithBookmark(Bookmark selectedBookmark) {
        Intent intent = new Intent();
        intent.putExtra("selectedBookmark", selectedBookmark);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the default back handling finishes the activity, matching the animation
        // used when an item is selected.
        overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
    }

    public void onBtnClick(View view){
        // The buttons map to page indexes 0, 1 and 2, matching the order the fragments are added
        // in onCreate.
        switch (view.getId()){
            case R.id.toc_activity_btnTOC:
                pager.setCurrentItem(0, true);
                break;

            case R.id.toc_activity_btnBookmark:
                pager.setCurrentItem(1, true);
                break;

            case R.id.toc_activity_btnNote:
                pager.setCurrentItem(2);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (AksaramayaApp) getApplication();
        if (getIntent()==null){
            app.openLandingPage(this);
        }
        setContentView(R.layout.toc_activity);
        pager = (ViewPager) findViewById(R.id.toc_activity_pager);

        ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
        // Passed on unchanged as TocFragment's "chapters" argument, which that fragment requires.
        ArrayList<Chapter> chapters = getIntent().getParcelableArrayListExtra("chapters");

        TocFragment tocFragment = new TocFragment();
        Bundle b1 = new Bundle();
        b1.putParcelableArrayList("chapters", chapters);
        tocFragment.setArguments(b1);

        BookmarkFragment bookmarkFragment = new BookmarkFragment();
        Bundle b2 = new Bundle();
        b2.putParcelableArrayList("bookmarks", getIntent().<Bookmark>getParcelableArrayListExtra("bookmarks"));
        bookmarkFragment.setArguments(b2);

        MemoFragment memoFragment = new MemoFragment();
        Bundle b3 = new Bundle();
        // getExtras() must be non-null here; a missing "book_id" yields 0.
        b3.putLong("book_id", getIntent().getExtras().getLong("book_id"));
        memoFragment.setArguments(b3);

        fragmentArrayList.add(tocFragment);
        fragmentArrayList.add(bookmarkFragment);
        fragmentArrayList.add(memoFragment);

        TabPagerAdapter adapter = new
                TabPagerAdapter(getSupportFragmentManager(), fragmentArrayList, new String[]{"TOC", "Bookmark", "Memo"});
        pager.setAdapter(adapter);
        // A limit of 3 keeps all three pages alive, so MemoFragment's view, and the load it starts
        // in onViewCreated, is not rebuilt when switching tabs.
        pager.setOffscreenPageLimit(3);
    }
}
