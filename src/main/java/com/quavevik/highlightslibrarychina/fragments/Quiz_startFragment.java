/*
 * Shows the quiz start screen. When start is pressed, it loads five quiz items stored as JSON
 * strings under "quiz_" plus the project number and builds a Quiz from each into AShared's
 * quizContent. It then copies them into the static quizTotalCon and asks QuizActivity to begin the
 * test. The test and end screens index quizTotalCon by positions 0 to 4, so it must be filled here
 * before either is created. On opening, any quiz prompt dialog that ReadingFragment still shows is
 * dismissed.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.QuizActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.Quiz;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Quiz_startFragment extends Fragment {
    private Activity activity; // 액티비티

    public static Context context;
    /**
     * Replaced with a new list on each successful start. On a failed load it keeps whatever it
     * held before.
     */
    public static ArrayList<Quiz> quizTotalCon;

    public static Quiz_startFragment newInstance() {
        return new Quiz_startFragment();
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
        View fragmentRoot = inflater.inflate(R.layout.fragment_quiz_start, container, false);

        Button btnStart;
        btnStart = fragmentRoot.findViewById(R.id.quiz_btn_start);

        //ReadingFragment의 다이얼로그가 있으면 닫아준다.
        try {
            // Any exception while checking or dismissing the dialog is caught, so it cannot stop
            // this screen from opening.
            if (ReadingFragment.quizPromptDialog != null) {
                if (ReadingFragment.quizPromptDialog.isShowing()) {
                    ReadingFragment.quizPromptDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The key is "quiz_" followed by HighlightsUtils.project_sn, e.g. "quiz_12" when
                // that is 12. The list is read through the static context field.
                ArrayList<String> storedQuizzes = AShared.getStringArrayPref(context, "quiz_" + HighlightsUtils.project_sn);
                JSONObject quizJson;

                try {
                    // Cleared first so that pressing start again does not append a second set
                    // after the first five items.
                    AShared.getInstance().quizContent.clear();

                    // Only the first five stored entries are read. With fewer than five, get
                    // throws IndexOutOfBoundsException.
                    for (int i = 0; i < 5; i++) {
                        // A missing JSON key throws JSONException and ends the loop.
                        quizJson = new JSONObject(storedQuizzes.get(i));
                        // All twenty-one keys must be present, and their values go to the Quiz
                        // constructor in this fixed order. A JSON null comes back from getString
                        // as the text "null", which the test screen checks for in cimg1.
                        Quiz quiz = new Quiz(quizJson.getString("project_sn")
                                , quizJson.getString("Quiz_code")
                                , quizJson.getString("level")
                                , quizJson.getString("rr_level")
                                , quizJson.getString("subject_org")
                                , quizJson.getString("quiz")
                                , quizJson.getString("quiz_img_yn")
                                , quizJson.getString("qimg")
                                , quizJson.getString("choice1")
                                , quizJson.getString("choice_1_img_yn")
                                , quizJson.getString("cimg1")
                                , quizJson.getString("choice2")
                                , quizJson.getString("choice_2_img_yn")
                                , quizJson.getString("cimg2")
                                , quizJson.getString("choice3")
                                , quizJson.getString("choice_3_img_yn")
                                , quizJson.getString("cimg3")
                                , quizJson.getString("choice4")
                                , quizJson.getString("choice_4_img_yn")
                                , quizJson.getString("cimg4")
                                , quizJson.getString("answer"));

                        AShared.getInstance().quizContent.add(quiz);
                    }
                } catch (JSONException | IndexOutOfBoundsException e) {
                    // The quiz screens read all five items, so without them the quiz does not start.
                    e.printStackTrace();
                    // quizContent may still hold the items added before the failure; quizTotalCon
                    // is left untouched.
                    Toast.makeText(getActivity(), R.string.quiz_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A fresh list is copied from quizContent, so later clearing or adding on
                // quizContent does not change the set the quiz screens read.
                quizTotalCon = new ArrayList<>();

                for (Quiz quiz : AShared.getInstance().quizContent) {
                    quizTotalCon.add(quiz);
                }

                ((QuizActivity) getActivity()).quizTestStart();
            }
        });
        return fragmentRoot;
    }
}
