/*
 * Checks SelectableAdapter's selection rules under Robolectric. Taps change the selection only
 * while action mode is on, and leaving action mode clears it. A Bundle from saveSelectionStates
 * restores both the mode and the selected positions into a new adapter. Both tests share one
 * ViewHolderCreator that is never asked to build a holder.
 */
package com.meltarix.portal.android.lib.smartdrive.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectableAdapterTest {

    /**
     * The holder creator's createHolder throws, so either test fails if the adapter ever builds a
     * row holder; the layout id 0 names no resource.
     */
    private final ViewHolderCreator<SelectableViewHolder> creator = new ViewHolderCreator<SelectableViewHolder>() {
        @Override
        protected SelectableViewHolder createHolder(View view, PowerMultiSelector multiSelector) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int getLayoutId() {
            return 0;
        }
    };

    @Test
    public void tapsSelectOnlyInActionMode() {
        SelectableAdapter adapter = new SelectableAdapter(RuntimeEnvironment.getApplication(), creator);

        assertFalse(adapter.tapSelection(1, 11));
        adapter.setIsInActionMode(true);
        assertTrue(adapter.tapSelection(2, 12));
        assertTrue(adapter.tapSelection(0, 10));
        // Taps toggle: 2 and 0 go on, and 1 goes on and then off with its second tap. That leaves
        // [0, 2], in ascending order even though 2 was tapped first.
        assertTrue(adapter.tapSelection(1, 11));
        assertTrue(adapter.tapSelection(1, 11));

        assertEquals(Arrays.asList(0, 2), adapter.getSelectedPositions());

        // Leaving action mode empties the selection, so a later getSelectedPositions returns an
        // empty list.
        adapter.setIsInActionMode(false);
        assertEquals(Collections.emptyList(), adapter.getSelectedPositions());
    }

    @Test
    public void selectionSurvivesSaveAndRestore() {
        SelectableAdapter adapter = new SelectableAdapter(RuntimeEnvironment.getApplication(), creator);
        adapter.setIsInActionMode(true);
        adapter.setSelected(4, 44, true);
        adapter.setSelected(1, 11, true);

        // The Bundle carries both the action-mode flag and the positions. The restored adapter
        // reports [1, 4], sorted from insertion order 4, 1, and a tap on 4 deselects it, which
        // shows it is back in action mode.
        Bundle saved = adapter.saveSelectionStates();
        SelectableAdapter restored = new SelectableAdapter(RuntimeEnvironment.getApplication(), creator);
        restored.restoreSelectionStates(saved);

        assertTrue(restored.isInActionMode());
        assertEquals(Arrays.asList(1, 4), restored.getSelectedPositions());
        assertTrue(restored.tapSelection(4, 44));
        assertEquals(Collections.singletonList(1), restored.getSelectedPositions());
    }
}
