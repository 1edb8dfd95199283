/*
 * Shows the result of the five-question quiz. It puts the chosen answers beside check or cross
 * icons and scores twenty points per match against the loaded quiz items, for a total of 0 to 100.
 * That score is sent in the background as soon as the view is built. It reads
 * Quiz_testFragment.question_answer and Quiz_startFragment.quizTotalCon, so it must be created
 * only after the start screen has loaded five items and all five answers are filled. The end
 * button closes the reading and quiz activities. The answer button opens a full-screen dialog
 * titled with the book title stored in the user's preferences.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.QuizActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ReadingActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.component.QuizResultSendAsyncTask;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.widget.CCAlertQuizAnswer;

public class Quiz_endFragment extends Fragment {
    /**
     * Set in onAttach when the host is an Activity, and handed to the task that sends the score.
     */
    private Activity activity; // 액티비티

    public static Context context;
    TextView quizScore;
    TextView quizAnswer1;
    TextView quizAnswer2;
    TextView quizAnswer3;
    TextView quizAnswer4;
    TextView quizAnswer5;
    ImageView quizResultImg1;
    ImageView quizResultImg2;
    ImageView quizResultImg3;
    ImageView quizResultImg4;
    ImageView quizResultImg5;

    /**
     * Kept as a field so the dialog's own click listener can reach it and dismiss it.
     */
    private CCAlertQuizAnswer answerDialog;

    public static Quiz_endFragment newInstance() {
        return new Quiz_endFragment();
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
        View fragmentRoot = inflater.inflate(R.layout.fragment_quiz_end, container, false);
        quizScore = fragmentRoot.findViewById(R.id.quiz_score);
        quizAnswer1 = fragmentRoot.findViewById(R.id.quiz_answer_1);
        quizAnswer2 = fragmentRoot.findViewById(R.id.quiz_answer_2);
        quizAnswer3 = fragmentRoot.findViewById(R.id.quiz_answer_3);
        quizAnswer4 = fragmentRoot.findViewById(R.id.quiz_answer_4);
        quizAnswer5 = fragmentRoot.findViewById(R.id.quiz_answer_5);

        quizResultImg1 = fragmentRoot.findViewById(R.id.quiz_answer_img1);
        quizResultImg2 = fragmentRoot.findViewById(R.id.quiz_answer_img2);
        quizResultImg3 = fragmentRoot.findViewById(R.id.quiz_answer_img3);
        quizResultImg4 = fragmentRoot.findViewById(R.id.quiz_answer_img4);
        quizResultImg5 = fragmentRoot.findViewById(R.id.quiz_answer_img5);

        // All five answer slots must be filled here. setText shows an empty text for null, but the
        // equals calls below would throw on a null slot.
        quizAnswer1.setText(Quiz_testFragment.question_answer[0]);
        quizAnswer2.setText(Quiz_testFragment.question_answer[1]);
        quizAnswer3.setText(Quiz_testFragment.question_answer[2]);
        quizAnswer4.setText(Quiz_testFragment.question_answer[3]);
        quizAnswer5.setText(Quiz_testFragment.question_answer[4]);

        // Each of the five checks adds 20, so three matches give 60. A match is exact,
        // case-sensitive string equality with that item's getAnswer().
        int score = 0;

        if (Quiz_testFragment.question_answer[0].equals(Quiz_startFragment.quizTotalCon.get(0).getAnswer())) {
            quizResultImg1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_check, null));
            score += 20;
        } else {
            quizResultImg1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_wrong, null));
        }
        if (Quiz_testFragment.question_answer[1].equals(Quiz_startFragment.quizTotalCon.get(1).getAnswer())) {
            quizResultImg2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_check, null));
            score += 20;
        } else {
            quizResultImg2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_wrong, null));
        }
        if (Quiz_testFragment.question_answer[2].equals(Quiz_startFragment.quizTotalCon.get(2).getAnswer())) {
            quizResultImg3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_check, null));
            score += 20;
        } else {
            quizResultImg3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_wrong, null));
        }
        if (Quiz_testFragment.question_answer[3].equals(Quiz_startFragment.quizTotalCon.get(3).getAnswer())) {
            quizResultImg4.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_check, null));
            score += 20;
        } else {
            quizResultImg4.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_wrong, null));
        }
        if (Quiz_testFragment.question_answer[4].equals(Quiz_startFragment.quizTotalCon.get(4).getAnswer())) {
            quizResultImg5.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_check, null));
            score += 20;
        } else {
            quizResultImg5.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_wrong, null));
        }

        // Concatenating with "" turns the int into text, because setText(int) would treat the
        // number as a resource id.
        quizScore.setText(score + "");

        // Passes HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd and the score as
        // strings, in that order. execute returns at once, so the view is shown while the send
        // runs.
        new QuizResultSendAsyncTask(activity).execute(HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, score + "");


        Button btnEnd;
        Button btnAnswer;
        btnEnd = fragmentRoot.findViewById(R.id.quiz_btn_end);
        btnAnswer = fragmentRoot.findViewById(R.id.quiz_btn_answer);


        // The reading activity is finished only if it is not already finishing, and then the quiz
        // activity is closed. Both are reached through static activity fields, which must be set
        // when this runs.
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //액티비티를 종료시켜준다.
                if (!ReadingActivity.activity.isFinishing()) {
                    ReadingActivity.activity.finish();
                }
                QuizActivity.activity.finish();
            }
        });

        // When AShared has no preferences yet, they are rebuilt from the id in Global_Highlights,
        // the same recovery the download screen uses. pref is then read again so it is not null
        // for the title lookup.
        SharedPreferences pref = AShared.getInstance().getPref();

        if (pref == null) {
            SharedPreferences global_pref = MainActivity.context.getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);
            //AShared에 User_id를 넣는다
            AShared.getInstance().userId = global_pref.getString("ID", "");
            //User_id에 의해서 sharedPreference를 만든다.
            AShared.getInstance().setPref(MainActivity.context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE));
            pref = AShared.getInstance().getPref();
        }

        // Read once when the view is built and captured as final for the listener. It is "" when
        // the key is absent.
        final String bookTitle = pref.getString("title", "");

        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is built on QuizActivity's static activity, with the book title, an
                // empty second text, and a listener that only dismisses it.
                answerDialog = new CCAlertQuizAnswer(QuizActivity.activity, bookTitle, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerDialog.dismiss();
                    }
                });
                answerDialog.show();
                // Sized after show() so the dialog window fills the whole screen.
                answerDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        });
        return fragmentRoot;
    }
}
