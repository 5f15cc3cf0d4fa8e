/*
 * Shows one page of a paged grid of sticker or background cells. The owner configures it through
 * the setters before its view is created. The grid type picks the layout and the item list feeds
 * the cell adapter. The page number and the listener let a tap be reported as an index across all
 * pages rather than within this page.
 */
package com.pelronex.google.cutememo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.adapter.NoteEditingPanelStickerCellAdapter;
import com.pelronex.google.cutememo.listener.OnGridViewPagerItemClickedListener;
import com.pelronex.google.cutememo.other.Utilities;

import java.util.ArrayList;

public class GridFragment extends Fragment {
    public static final int GRID_TYPE_STICKER = 0;
    public static final int GRID_TYPE_BACKGROUND = 1;

    private ArrayList<Integer> _gridItem;
    private OnGridViewPagerItemClickedListener _onGridViewPagerItemClickedListener;
    /**
     * -1 means no page has been set; taps are then ignored.
     */
    private int _page = -1;
    private int _gridType = GRID_TYPE_STICKER; // default type is sticker

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate by grid type
        int gridResId = _gridType == GRID_TYPE_BACKGROUND ? R.layout.note_editing_panel_theme_grid_view : R.layout.note_editing_panel_grid_view;
        // Only GRID_TYPE_BACKGROUND gets the theme layout; any other value gets the sticker
        // layout. Both layouts must contain a view with id note_editing_panel_grid_view.
        View rootView = inflater.inflate(gridResId, container, false);

        if (_gridItem == null) {
            // An unset item list becomes an empty one, so the adapter always gets a list and the
            // grid shows no cells.
            _gridItem = new ArrayList<Integer>();
        }

        GridView gridView = (GridView) rootView.findViewById(R.id.note_editing_panel_grid_view);
        NoteEditingPanelStickerCellAdapter stickerCellAdapter =
                new NoteEditingPanelStickerCellAdapter(getActivity(), R.layout.note_editing_panel_sticker_cell, _gridItem);
        gridView.setAdapter(stickerCellAdapter);
        gridView.setOnItemClickListener(_onItemClickListener);

        return rootView;
    }

    public void setGridItem(ArrayList<Integer> gridItem) {
        _gridItem = gridItem;
    }

    public void setOnGridViewPagerItemClickedListener(OnGridViewPagerItemClickedListener onGridViewPagerItemClickedListener) {
        _onGridViewPagerItemClickedListener = onGridViewPagerItemClickedListener;
    }

    public void setPage(int page) {
        _page = page;
    }

    public void setGridType(int gridType) {
        _gridType = gridType;
    }

    private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // pass the item index across all pages to the listener
            // the current page is set by setPage()
            if(_page != -1) {
                // Types other than the two constants report nothing. For the two handled types the
                // listener is called without a null check, so it has to be set whenever a page is.
                switch (_gridType) {
                    case GRID_TYPE_STICKER :
                        // Turns the page-local position into a global index. For example, with 8
                        // cells per page, a tap on position 3 of page 2 reports 3 + 2 * 8 = 19.
                        position += (_page * Utilities.STICKER_NUMBER_PER_PAGE);
                        _onGridViewPagerItemClickedListener.onStickerClicked(position);
                        break;
                    case GRID_TYPE_BACKGROUND :
                        position += (_page * Utilities.BACKGROUND_NUMBER_PER_PAGE);
                        _onGridViewPagerItemClickedListener.onBackgroundThemeClicked(position);
                        break;
                }

            }
        }
    };
}
