/*
 * Base fragment for list screens that keeps a RecyclerView field for subclasses and reads a column
 * count from its arguments once, in onCreate.
 */
package de.brivavel.android.wolmanager.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public class BaseListFragment extends Fragment {

    protected RecyclerView recyclerView;
    /**
     * Stays 1 when getArguments() returns null; otherwise replaced by the "column-count" value.
     */
    protected int columnCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when arguments exist but lack the "column-count" key.
            columnCount = getArguments().getInt("column-count");
        }
    }

}
