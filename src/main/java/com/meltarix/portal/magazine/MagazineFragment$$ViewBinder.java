/*
 * Copies the three views that MagazineFragment marks with @Bind from an inflated layout into its
 * fields, and clears them again on unbind. bind must run after a layout holding all three ids is
 * inflated, because each lookup is required.
 */
package com.meltarix.portal.magazine;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class MagazineFragment$$ViewBinder<T extends com.meltarix.portal.magazine.MagazineFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * Each field is first found as a required view and then cast to its declared type; the quoted
   * text names the field in the error raised when either step fails.
   */
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.magazine_webview, "field 'magazineWebview'");
    target.magazineWebview = finder.castView(view, R.id.magazine_webview, "field 'magazineWebview'");
    view = finder.findRequiredView(source, R.id.magazine_progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.magazine_progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.magazine_pull_to_refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.magazine_pull_to_refresh, "field 'swipeRefreshLayout'");
  }

  @Override public void unbind(T target) {
    target.magazineWebview = null;
    target.progressBar = null;
    target.swipeRefreshLayout = null;
  }
}
