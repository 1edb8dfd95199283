/*
 * Builds the download screen. It inflates a tablet or phone layout, styles the search box, shows
 * the books list first, and hides the video and assignment tabs when the user's preferences hold
 * "N" for them. Tab clicks clear and hide the search input, swap the matching child fragment into
 * the container, and keep all three buttons' selected state and colours in step. The static
 * activeTab, listClick, searchView and btn_delete are reset or reassigned on each onCreateView, so
 * readers elsewhere see the most recently created instance. If reading the preferences fails, the
 * per-user preferences are rebuilt from the global store before the view is returned.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;

/**
 * Download screen with three tabs (books, video, assignment). Each tab swaps a child fragment into
 * R.id.download_fragment, and activeTab records which tab is active.
 */
public class DownloadFragment extends Fragment implements View.OnClickListener {
    View rootView;
    /**
     * Holds "books", "video" or "assignment". It is set back to "books" in each onCreateView and
     * updated by onClick. Being static, it is shared by every instance and readable without a
     * reference to this fragment.
     */
    public static String activeTab = "books";

    Button btn_books, btn_video, btn_assignment;
    public static SearchView searchView;
    public static ToggleButton btn_delete;

    /**
     * Reset to false on each onCreateView; no code in this fragment reads it or sets it otherwise.
     */
    public static boolean listClick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // AShared's isTablet flag picks the layout. Both layouts must supply every view id looked
        // up below, or findViewById returns null and the calls after it throw.
        if (AShared.getInstance().isTablet) {
            rootView = inflater.inflate(R.layout.fragment_download_pad, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_download, container, false);
        }
        // Static state outlives any single fragment, so it is reset here to match the books tab
        // that is shown first.
        activeTab = "books";
        listClick = false;

        btn_books = rootView.findViewById(R.id.top_books);
        btn_video = rootView.findViewById(R.id.top_video);
        btn_assignment = rootView.findViewById(R.id.top_Assignment);
        btn_delete = rootView.findViewById(R.id.btn_delete);
        searchView = rootView.findViewById(R.id.search);

        // The font is loaded through MainActivity's static context. search_src_text is the text
        // field inside the support SearchView, so its size (20dp on tablets, 12dp on phones) and
        // font can be set on it directly.
        Typeface type = ResourcesCompat.getFont(MainActivity.context, R.font.montserrat_medium);
        TextView searchText = searchView.findViewById(R.id.search_src_text);

        if (AShared.getInstance().isTablet) {
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        } else {
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        searchText.setTypeface(type);

        // Books is the first child shown. The books button's selected state and white text are set
        // just before returning, to match it.
        setChildFragment(Down_booksFragment.newInstance());

        btn_books.setOnClickListener(this);
        btn_video.setOnClickListener(this);
        btn_assignment.setOnClickListener(this);

        // A missing key reads as "", so only an explicit "N" hides a tab. Any other value,
        // including an absent key, leaves the tab visible.
        try {
            if (AShared.getInstance().getPref().getString("video_yn","").equals("N")){
                btn_video.setVisibility(View.GONE);
            }
            if (AShared.getInstance().getPref().getString("assignmentYn","").equals("N")){
                btn_assignment.setVisibility(View.GONE);
            }
        }catch (NullPointerException e){
            // A null getPref() makes getString throw here. The handler reloads the user id from
            // Global_Highlights (empty when absent) and opens a preferences file named after it.
            // The visibility checks are not run again, so both tabs stay visible on this pass.
            Log.w("Null ERROR : ", e);

            SharedPreferences global_pref = MainActivity.context.getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);
            //AShared에 User_id를 넣는다
            AShared.getInstance().userId = global_pref.getString("ID", "");
            //User_id에 의해서 sharedPreference를 만든다.
            AShared.getInstance().setPref(MainActivity.context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE));

        } catch (Exception e) {
            // Any other failure takes the same recovery path as the null case.
            Log.w("ERROR : ", e);
            SharedPreferences global_pref = MainActivity.context.getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);
            //AShared에 User_id를 넣는다
            AShared.getInstance().userId = global_pref.getString("ID", "");
            //User_id에 의해서 sharedPreference를 만든다.
            AShared.getInstance().setPref(MainActivity.context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE));
        }

        //처음 에는 어찌 되었던 book를 보여준다.
        btn_books.setSelected(true);
        btn_books.setTextColor(Color.WHITE);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // This colour goes to the two buttons not chosen; the chosen one is set to white.
        int unselectedColor = getResources().getColor(R.color.text_cc);

        // The keyboard is hidden and the query cleared on every click, even for an id the switch
        // does not handle. This keeps a search typed under one tab from carrying into the next.
        InputMethodManager imm = (InputMethodManager) MainActivity.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.setQuery("", false);
        searchView.clearFocus();

        // Each case must keep the selected state, text colour and activeTab in step for all three
        // buttons.
        switch (v.getId()) {
            case R.id.top_books:
                setChildFragment(Down_booksFragment.newInstance());

                btn_books.setSelected(true);
                btn_video.setSelected(false);
                btn_assignment.setSelected(false);

                btn_books.setTextColor(Color.WHITE);
                btn_video.setTextColor(unselectedColor);
                btn_assignment.setTextColor(unselectedColor);

                activeTab = "books";

                break;
            case R.id.top_video:
                setChildFragment(Down_videoFragment.newInstance());

                btn_video.setSelected(true);
                btn_assignment.setSelected(false);
                btn_books.setSelected(false);

                btn_video.setTextColor(Color.WHITE);
                btn_books.setTextColor(unselectedColor);
                btn_assignment.setTextColor(unselectedColor);

                activeTab = "video";
                break;
            case R.id.top_Assignment:
                setChildFragment(Down_assginmentFragment.newInstance());

                btn_assignment.setSelected(true);
                btn_video.setSelected(false);
                btn_books.setSelected(false);

                btn_assignment.setTextColor(Color.WHITE);
                btn_books.setTextColor(unselectedColor);
                btn_video.setTextColor(unselectedColor);

                activeTab = "assignment";
                break;
            default:
                break;
        }
    }

    /**
     * Replaces whatever is in download_fragment and records the swap on the child back stack. A
     * fragment that is already added is skipped. Every caller here passes a fresh newInstance()
     * object, so the swap goes ahead each time.
     */
    private void setChildFragment(Fragment child) {
        FragmentTransaction childFt = getChildFragmentManager().beginTransaction();

        if (!child.isAdded()) {
            childFt.replace(R.id.download_fragment, child);
            childFt.addToBackStack(null);
            childFt.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
