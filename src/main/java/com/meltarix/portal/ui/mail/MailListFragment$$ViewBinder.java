/*
 * Connects a MailListFragment to its inflated layout. bind looks up each required view by resource
 * id in the source, casts it where the field's type needs it, and stores it in the target's
 * fields. It then attaches debouncing click listeners that forward to the fragment's empty-folder,
 * compose and search handlers. unbind sets the nine view fields back to null, so the fragment
 * keeps no references to views after its layout is gone.
 */
package com.meltarix.portal.ui.mail;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melletix.k9.R;

public class MailListFragment$$ViewBinder<T extends com.meltarix.portal.ui.mail.MailListFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup. findRequiredView fails with the given description
        // when an id is absent, so every listed view must exist in the layout.
        View view;
        view = finder.findRequiredView(source, R.id.mail_list_view, "field 'listView'");
        target.listView = finder.castView(view, R.id.mail_list_view, "field 'listView'");
        view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeLayout'");
        target.swipeLayout = finder.castView(view, R.id.swipe_container, "field 'swipeLayout'");
        view = finder.findRequiredView(source, R.id.emptyLayoutTxtNoMoreMessages, "field 'emptyTextButton'");
        target.emptyTextButton = finder.castView(view, R.id.emptyLayoutTxtNoMoreMessages, "field 'emptyTextButton'");
        view = finder.findRequiredView(source, R.id.coordinator, "field 'coordinatorLayout'");
        target.coordinatorLayout = finder.castView(view, R.id.coordinator, "field 'coordinatorLayout'");
        view = finder.findRequiredView(source, R.id.actionmode_toolbar, "field 'actionModeToolbar'");
        target.actionModeToolbar = finder.castView(view, R.id.actionmode_toolbar, "field 'actionModeToolbar'");
        view = finder.findRequiredView(source, R.id.fab_actions, "field 'floatingActionsMenu'");
        target.floatingActionsMenu = finder.castView(view, R.id.fab_actions, "field 'floatingActionsMenu'");
        view = finder.findRequiredView(source, R.id.actionmode_toolbar_container, "field 'actionmodeContainer'");
        // actionmodeContainer is declared as a plain View, so the found view is stored without a
        // cast; buttonEmptyFolder below is handled the same way.
        target.actionmodeContainer = view;
        view = finder.findRequiredView(source, R.id.container_title, "field 'containerTitle'");
        target.containerTitle = finder.castView(view, R.id.container_title, "field 'containerTitle'");
        view = finder.findRequiredView(source, R.id.button_empty_folder, "field 'buttonEmptyFolder' and method 'onEmptyFolderClicked'");
        target.buttonEmptyFolder = view;
        // DebouncingOnClickListener ignores repeat taps that arrive in quick succession, so a fast
        // double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.onEmptyFolderClicked();
            }
        });
        // The compose and search buttons get a listener but no field, because the fragment
        // declares only their click methods.
        view = finder.findRequiredView(source, R.id.action_compose, "method 'onComposeClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.onComposeClick();
            }
        });
        view = finder.findRequiredView(source, R.id.action_search, "method 'onSearchClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.onSearchClick();
            }
        });
    }

    @Override
    public void unbind(final T target) {
        // Only the fields are reset. The listeners set in bind stay attached to the views
        // themselves.
        target.listView = null;
        target.swipeLayout = null;
        target.emptyTextButton = null;
        target.coordinatorLayout = null;
        target.actionModeToolbar = null;
        target.floatingActionsMenu = null;
        target.actionmodeContainer = null;
        target.containerTitle = null;
        target.buttonEmptyFolder = null;
    }
}
