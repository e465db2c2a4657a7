/*
 * Shows one page of a paged category grid. onCreate reads the page arguments built by
 * TopicPagerAdapter, measures the screen, and gets rows and columns from Utils.getGridSize. It
 * then aligns the first index to a page boundary. onCreateView waits for the first layout pass,
 * because column width and the adapter both need the grid's measured size. It then sets the column
 * width and installs an adapter once.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.category.CategoryGridAdapter2;
import app.category.CategoryGridAdapter;

import java.util.ArrayList;

public class GridFragment extends Fragment {


    public GridFragment() {
    }


    public int topBarHeight;
    public int firstImage = 0;
    public ArrayList<CategoryVO> topics;
    /**
     * Holds rows times columns from the grid computation; it stays -1 until onCreate runs.
     */
    public int itemsPerPage = -1;

    public int screenWidth;
    public int screenHeight;

    public float density;
    public String listType = "";
    public boolean favoritesMode;

    public int imageWidth;
    public int imageHeight;

    public int numRows;
    public int numColumns;

    public ArrayList<Integer> gridSizes;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            args.getInt("num");
        }
        // Without arguments the fragment falls back to grid mode, no top bar offset and a null
        // topic list.
        listType = args != null ? args.getString("catListType") : "grid";
        topBarHeight = args != null ? args.getInt("topBarHeight") : 0;
        if (args != null) {
            topics = (ArrayList<CategoryVO>) args.getSerializable("topicList");
            firstImage = args.getInt("firstImage");
            favoritesMode = args.getBoolean("fromFavoriteApps");
        }

        screenWidth = getActivity().getWindowManager().getDefaultDisplay()
                .getWidth();
        // The top bar height is subtracted so rows are fitted to the area below it. For example, a
        // 1920 px display with a 150 px bar gives 1770.
        screenHeight = getActivity().getWindowManager().getDefaultDisplay()
                .getHeight() - topBarHeight;
        density = getActivity().getResources().getDisplayMetrics().density;

        numRows = 3;

        // These resource picks only set starting values. getGridSize below replaces both numRows
        // and numColumns.
        if (Utils.getDensityBucket(getActivity()).equals("xhdpi")
                || listType.equalsIgnoreCase("tile"))
            numRows = getResources().getInteger(R.integer.num_rows_for_large_device);
        else
            numRows = getResources().getInteger(R.integer.num_rows_for_medium_device);

        if (listType.equalsIgnoreCase("tile"))
            numColumns = getResources().getInteger(R.integer.num_cols_for_tile);
        else
            numColumns = getResources().getInteger(R.integer.num_cols_for_grid);

        // Cells are 180 dp on tablets and 120 dp otherwise, converted with the display density. At
        // density 2.0 a phone cell is 240 px.
        if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
            imageWidth = (int) (density * 180);
            imageHeight = (int) (density * 180);
        } else {
            imageWidth = (int) (density * 120);
            imageHeight = (int) (density * 120);
        }

        gridSizes = Utils.getGridSize(screenWidth, screenHeight, imageWidth, imageHeight);
        numRows = gridSizes.get(0);
        numColumns = gridSizes.get(1);

        itemsPerPage = numRows * numColumns;
        // Integer division rounds firstImage down to the start of its page: 25 with 12 items per
        // page becomes 24. Multiples passed by TopicPagerAdapter stay unchanged when both classes
        // compute the same page size.
        firstImage = (firstImage / itemsPerPage) * itemsPerPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View gridFragmentView = null;
        gridFragmentView = inflater
                .inflate(R.layout.gridview, container, false);

        final GridView gridView = (GridView) gridFragmentView
                .findViewById(R.id.gridView);
        gridView.setNumColumns(numColumns);

        // getWidth and getHeight return zero before layout, so sizing and adapter creation wait
        // for the first global layout callback.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {

                        try {
                            if (listType.equalsIgnoreCase("tile")) {
                                // Column width is the measured width less a margin (30 dp for
                                // tiles, 20 dp for grids), split evenly across the columns. For
                                // example, 1080 px at density 3 in grid mode with three columns
                                // gives (1080 - 60) / 3 = 340 px.
                                gridView.setColumnWidth((gridView.getWidth() - Utils.dpToPx(getActivity(), 30)) / numColumns);
                            } else {
                                gridView.setColumnWidth((gridView.getWidth() - Utils.dpToPx(getActivity(), 20)) / numColumns);

                                gridView.setHorizontalSpacing(0);
                                gridView.setVerticalSpacing(0);
                            }
                            // Favorites mode uses CategoryGridAdapter, otherwise CategoryGridAdapter2.
                            // Both receive the measured grid height.
                            if (favoritesMode)
                                gridView.setAdapter(new CategoryGridAdapter(getActivity(),
                                        topics, firstImage, itemsPerPage,
                                        gridView.getHeight(), listType, numRows, numColumns, topBarHeight));
                            else
                                gridView.setAdapter(new CategoryGridAdapter2(getActivity(),
                                        topics, firstImage, itemsPerPage,
                                        gridView.getHeight(), listType, numRows, numColumns, topBarHeight));
                            // Removing the listener after setAdapter makes this block run once. If
                            // anything above throws, the listener stays registered and the next
                            // layout pass tries again.
                            gridView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } catch (Exception e) {
                            Utils.logException(e, "onGlobalLayout", "GridFragment");
                        }
                    }
                });
        return gridFragmentView;
    }
}
