/*
 * Runs the five-question quiz as five tabs, each showing a child fragment chosen per question. The
 * type 2 fragment is used when choice 1 is marked "Y" for image and cimg1 is not the text "null";
 * otherwise type 1 is used. Answers are held in the static question_answer array, one slot per
 * question. It is created empty on each onCreateView and read later by the end screen. The tab
 * listener opens a tab only when that tab or the one before it has an answer, and otherwise steps
 * selection back one tab. The arrow buttons move the selection left or right through the same
 * listener.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quavevik.highlightslibrarychina.R;
import com.google.android.material.tabs.TabLayout;

public class Quiz_testFragment extends Fragment {
    private Activity activity;
    public static Context context;

    /**
     * One slot per question, positions 0 to 4. A null slot means the question is unanswered, and
     * the tab listener uses that to limit which tabs can open.
     */
    public static String[] question_answer;
    /**
     * Static, so code outside this fragment can reach the tabs; it is reassigned on each
     * onCreateView.
     */
    public static TabLayout tabLayout;

    ImageButton btn_left;
    ImageButton btn_right;

    public static Quiz_testFragment newInstance() {
        return new Quiz_testFragment();
    }


    /**
     * 싱글톤
     */
    private static final Quiz_testFragment instance = new Quiz_testFragment();

    public static Quiz_testFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) this.activity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.fragment_quiz_test, container, false);

        btn_left = fragmentRoot.findViewById(R.id.quiz_btn_left);
        btn_right = fragmentRoot.findViewById(R.id.quiz_btn_right);
        tabLayout = fragmentRoot.findViewById(R.id.tabs);

        // A new array drops answers from any earlier run, so every tab except the first starts
        // locked.
        question_answer = new String[5];

        // The first question's type uses the same image rule as quizTypeSetting. The left arrow is
        // hidden either way, since there is no question before the first.
        if (Quiz_startFragment.quizTotalCon.get(0).getChoice_1_img_yn().equals("Y") && !Quiz_startFragment.quizTotalCon.get(0).getCimg1().equals("null")) {
            setChildFragment(Quiz_type2Fragment.newInstance());
            btn_left.setVisibility(View.INVISIBLE);
        } else {
            setChildFragment(Quiz_type1Fragment.newInstance());
            btn_left.setVisibility(View.INVISIBLE);
        }
        // Selected before the listener is attached, so no listener call or second child swap
        // happens here.
        tabLayout.getTabAt(0).select();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // Example: with only slots 0 and 1 answered, tapping tab 2 opens it because slot 1
                // is filled. Tapping tab 4 instead selects tab 3; that listener call finds slots 3
                // and 2 empty and selects tab 2, which then opens.
                if (question_answer[pos] != null) {//현재 tab이 선택된 tab일때
                    changeFragment(pos);
                } else {
                    if (pos > 0 && question_answer[pos - 1] != null) {//현재 tab의 이전 tab이 선택된 tab 일때
                        changeFragment(pos);
                    } else {
                        /**
                         * 나머지는 현재 tab의 번호보다 작은 tab으로 모두 포커싱
                         */
                        switch (pos) {
                            case 0:
                                tabLayout.getTabAt(0).select();
                                break;
                            case 1:
                                tabLayout.getTabAt(0).select();
                                break;
                            case 2:
                                tabLayout.getTabAt(1).select();
                                break;
                            case 3:
                                tabLayout.getTabAt(2).select();
                                break;
                            case 4:
                                tabLayout.getTabAt(3).select();
                                break;
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //왼쪽으로 preview이동
                int previousPosition = tabLayout.getSelectedTabPosition() - 1;
                tabLayout.getTabAt(previousPosition).select();
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //오른쪽으로 다음으로 이동
                int nextPosition = tabLayout.getSelectedTabPosition() + 1;
                tabLayout.getTabAt(nextPosition).select();
            }
        });
        return fragmentRoot;
    }

    /**
     * Sets the arrows for the position, hiding the left one on the first tab and the right one on
     * the last, then swaps in that question's fragment. Positions outside 0 to 4 do nothing.
     */
    public void changeFragment(int pos) {
        switch (pos) {
            case 0:
                btn_left.setVisibility(View.INVISIBLE);
                btn_right.setVisibility(View.VISIBLE);
                quizTypeSetting(pos);
                break;
            case 1:
                btn_left.setVisibility(View.VISIBLE);
                btn_right.setVisibility(View.VISIBLE);
                quizTypeSetting(pos);
                break;
            case 2:
                btn_left.setVisibility(View.VISIBLE);
                btn_right.setVisibility(View.VISIBLE);
                quizTypeSetting(pos);
                break;
            case 3:
                btn_left.setVisibility(View.VISIBLE);
                btn_right.setVisibility(View.VISIBLE);
                quizTypeSetting(pos);
                break;
            case 4:
                btn_right.setVisibility(View.INVISIBLE);
                quizTypeSetting(pos);
                break;
        }
    }


    public void quizTypeSetting(int pos) {
        String quizType = "";
        // Yields "2" when choice 1 is an image with a cimg1 other than "null", else "1". The two
        // switches map that text directly to the fragment type.
        switch (Quiz_startFragment.quizTotalCon.get(pos).getChoice_1_img_yn().equals("Y") && !Quiz_startFragment.quizTotalCon.get(pos).getCimg1().equals("null") ? "2" : "1") {
            case "1":
                quizType = "1";
                break;
            case "2":
                quizType = "2";
                break;
        }

        switch (quizType) {
            case "1":
                setChildFragment(Quiz_type1Fragment.newInstance());
                break;
            case "2":
                setChildFragment(Quiz_type2Fragment.newInstance());
                break;
        }
    }

    /**
     * The same replace-and-back-stack swap as the download screen, into quiz_fragment. Every
     * caller here passes a new instance, so the isAdded check lets the swap proceed.
     */
    private void setChildFragment(Fragment child) {
        FragmentTransaction childFt = getChildFragmentManager().beginTransaction();

        if (!child.isAdded()) {
            childFt.replace(R.id.quiz_fragment, child);
            childFt.addToBackStack(null);
            childFt.commit();
        }
    }

}
