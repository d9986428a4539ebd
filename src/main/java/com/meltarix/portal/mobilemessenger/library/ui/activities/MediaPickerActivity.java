/*
 * Shows a picker with photo and video pages in a ViewPager, opening and closing with a scale
 * animation anchored at the bottom-left corner. onCreate reads whether video sending is supported
 * before it builds the pager, because that flag goes to the adapter and also decides whether the
 * tab strip is shown. The video size limit travels in the launching Intent, which newIntent sets,
 * and is passed to the adapter unchanged.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.MediaPickerFragmentAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaVideosPickerFragment;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

public class MediaPickerActivity extends AppCompatActivity {

    public static final int MEDIA_TYPE_PHOTO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final String ARG_RESULT_MEDIA_TYPE = "media_type";

    /**
     * Read once in onCreate and then only used while the pager is built.
     */
    private boolean sendingVideoSupported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.scale_up_bottom_left, R.anim.do_nothing);

        // Must be set before initViewPager runs, since that method passes it to the adapter and
        // uses it for the tab visibility.
        sendingVideoSupported = LocalFileHelper.isSendingVideoSupported();

        setContentView(R.layout.activity_view_pager);

        initActionBar();
        initViewPager();
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable closeDrawable = ContextCompat.getDrawable(this, R.drawable.ic_close);
        toolbar.setNavigationIcon(DrawableTintUtils.tintDrawable(closeDrawable,
            Utils.getThemeColor(this, R.attr.navigationBarTintColor)));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.media_picker_choose_media);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        // When the extra is absent, for example when the activity is started with a plain Intent
        // instead of newIntent, the limit falls back to Long.MAX_VALUE, the largest value a long
        // can hold.
        long videoSizeLimit = getIntent().getLongExtra(MediaVideosPickerFragment.ARG_VIDEO_SIZE_LIMIT, Long.MAX_VALUE);
        MediaPickerFragmentAdapter adapter = new MediaPickerFragmentAdapter(this, getSupportFragmentManager(),
            videoSizeLimit, sendingVideoSupported);

        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // With video unsupported the tab strip is GONE and takes no layout space, but it is still
        // linked to the pager on the next line.
        tabLayout.setVisibility(sendingVideoSupported ? View.VISIBLE : View.GONE);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's close icon acts as the home button and is routed through onBackPressed, so
        // the closing animation there also runs.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this exit animation replaces the default transition,
        // mirroring the opening animation set in onCreate.
        overridePendingTransition(R.anim.do_nothing, R.anim.scale_down_bottom_left);
    }

    public static Intent newIntent(Context context, long videoSizeLimit) {
        Intent result = new Intent(context, MediaPickerActivity.class);
        result.putExtra(MediaVideosPickerFragment.ARG_VIDEO_SIZE_LIMIT, videoSizeLimit);
        return result;
    }
}
