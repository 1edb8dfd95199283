/*
 * Shows one text-choice quiz question as one page of a five-tab quiz. onCreateView takes the
 * question at the selected tab's index from Quiz_startFragment.quizTotalCon and draws its text, an
 * optional image and up to four choices. It also re-checks any earlier answer found in
 * Quiz_testFragment.question_answer. A new choice makes onCheckedChanged store a letter a to d in
 * that shared array and call nextTab, which selects the next tab or ends the quiz after the fifth
 * question. The firstCheck flag keeps the restore step from counting as a new answer.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.QuizActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.widget.CCAlertTwoNoTitle;

public class Quiz_type1Fragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private Activity activity;
    /**
     * Static, so each onCreateView overwrites it for every instance; the exit dialog is built with
     * it.
     */
    public static Context context;
    /**
     * Opened with the current user id as the file name, so the "title" read below is per user.
     */
    public static SharedPreferences pref;
    RadioButton rb1, rb2, rb3, rb4;
    TextView question;
    RadioGroup radioGroup;
    /**
     * Index of both the question in quizTotalCon and its slot in question_answer; nextTab compares
     * currentpage + 1 with 5.
     */
    int currentpage; // 0~4
    ImageView qImg;
    /**
     * False only while a saved answer is being restored; the check event that restore fires then
     * sets it back to true instead of recording an answer.
     */
    boolean firstCheck;
    private CCAlertTwoNoTitle exitDialog;

    public static Quiz_type1Fragment newInstance() {
        return new Quiz_type1Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quiz_type1, container, false);
        context = inflater.getContext();
        // Relies on onAttach having stored an Activity before the view is built.
        pref = activity.getSharedPreferences(AShared.getInstance().userId, Activity.MODE_PRIVATE);

        Button exit = rootView.findViewById(R.id.quiz_type1_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog = new CCAlertTwoNoTitle(context,
                        getResources().getString(R.string.quiz_exist),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitDialog.dismiss();
                                QuizActivity.activity.finish();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitDialog.dismiss();
                            }
                        });
                exitDialog.show();
            }
        });

        // Must be read before anything below uses currentpage; the third tab gives 2, so the text
        // starts "3. " and the answer goes to slot 2.
        currentpage = Quiz_testFragment.tabLayout.getSelectedTabPosition();

        question = rootView.findViewById(R.id.quiz_type1_q);

        rb1 = rootView.findViewById(R.id.quiz_choice1);
        rb2 = rootView.findViewById(R.id.quiz_choice2);
        rb3 = rootView.findViewById(R.id.quiz_choice3);
        rb4 = rootView.findViewById(R.id.quiz_choice4);
        radioGroup = rootView.findViewById(R.id.quiz_radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        qImg = rootView.findViewById(R.id.quiz_type1_img);

        String q = (currentpage + 1) + ". " + Quiz_startFragment.quizTotalCon.get(currentpage).getQuiz();
        question.setText(q);
        Spannable spannable = (Spannable) question.getText();

        // Only the first '@' gets the blank image, because the ImageSpan covers just that one
        // character; in "1. I @ it" it covers index 5.
        if (q.contains("@")) {
            int blankIndex = q.indexOf("@");
            Drawable blankDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_blank, null);
            blankDrawable.setBounds(0, 0, blankDrawable.getIntrinsicWidth(), blankDrawable.getIntrinsicHeight());
            spannable.setSpan(new ImageSpan(blankDrawable), blankIndex, blankIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The path is cacheDir + folder + title + "/quiz/q" + (currentpage + 1) + ".png". When
        // HighlightsUtils.TrecommendCd is not empty the folder is /Highlights/Assignment/, so
        // title T on page 0 gives .../Highlights/Assignment/T/quiz/q1.png.
        String con_title = pref.getString("title", "");
        String con_type = "/Highlights/";
        if (!HighlightsUtils.TrecommendCd.equals(""))
            con_type = "/Highlights/Assignment/";

        // Shown only when the flag is "Y" and the image field is not the literal text "null";
        // otherwise GONE, which frees the space.
        if (Quiz_startFragment.quizTotalCon.get(currentpage).getQuiz_img_yn().equals("Y") &&
                !Quiz_startFragment.quizTotalCon.get(currentpage).getQimg().equals("null")) {
            Bitmap qbm = BitmapFactory.decodeFile(QuizActivity.context.getCacheDir().getAbsolutePath() + con_type + con_title + "/quiz/q" + (currentpage + 1) + ".png");
            qImg.setImageBitmap(qbm);
        } else
            qImg.setVisibility(View.GONE);

        rb1.setText("a. " + Quiz_startFragment.quizTotalCon.get(currentpage).getChoice1());
        rb2.setText("b. " + Quiz_startFragment.quizTotalCon.get(currentpage).getChoice2());
        // An empty third choice hides both c and d, so d never shows without c; INVISIBLE keeps
        // their space in the layout.
        if (!Quiz_startFragment.quizTotalCon.get(currentpage).getChoice3().equals("")) {
            rb3.setText("c. " + Quiz_startFragment.quizTotalCon.get(currentpage).getChoice3());
            if (!Quiz_startFragment.quizTotalCon.get(currentpage).getChoice4().equals(""))
                rb4.setText("d. " + Quiz_startFragment.quizTotalCon.get(currentpage).getChoice4());
            else
                rb4.setVisibility(View.INVISIBLE);
        } else {
            rb3.setVisibility(View.INVISIBLE);
            rb4.setVisibility(View.INVISIBLE);
        }

        // RadioButton전용 이미지. 미리 준비해둠
        Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(),
                R.drawable.quiz_answer_selector_icon, null);

        // firstCheck is cleared before setChecked, because setChecked fires onCheckedChanged. That
        // call finds false, sets the flag back to true, and neither stores an answer nor changes
        // tab. The restored button also gets the marker icon at its end.
        if (Quiz_testFragment.question_answer[currentpage] != null) {
            firstCheck = false;
            switch (Quiz_testFragment.question_answer[currentpage]) {
                case "a":
                    rb1.setChecked(true);
                    rb1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case "b":
                    rb2.setChecked(true);
                    rb2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case "c":
                    rb3.setChecked(true);
                    rb3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case "d":
                    rb4.setChecked(true);
                    rb4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                default:
                    break;
            }
        } else
            firstCheck = true;

        return rootView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (firstCheck) {
            // The id comes from the group rather than checkedId; an id matching no case records
            // nothing.
            switch (radioGroup.getCheckedRadioButtonId()){
                case R.id.quiz_choice1:
                    Quiz_testFragment.question_answer[currentpage] = "a";
                    nextTab();
                    break;
                case R.id.quiz_choice2:
                    Quiz_testFragment.question_answer[currentpage] = "b";
                    nextTab();
                    break;
                case R.id.quiz_choice3:
                    Quiz_testFragment.question_answer[currentpage] = "c";
                    nextTab();
                    break;
                case R.id.quiz_choice4:
                    Quiz_testFragment.question_answer[currentpage] = "d";
                    nextTab();
                    break;
            }
        } else
            firstCheck = true;
    }

    public void nextTab() {
        // currentpage runs 0 to 4, so answering index 4 makes this 5 and calls quizEndStart
        // instead of selecting a tab.
        int nextTab = currentpage + 1;
        if (nextTab == 5) {
            ((QuizActivity) getActivity()).quizEndStart();
        } else
            Quiz_testFragment.tabLayout.getTabAt(nextTab).select();
    }
}
