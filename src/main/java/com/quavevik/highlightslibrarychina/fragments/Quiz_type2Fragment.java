/*
 * Shows one quiz question whose choices can carry pictures, as one page of a five-tab quiz.
 * onCreateView takes the question at the selected tab's index from Quiz_startFragment.quizTotalCon
 * and loads the question and choice images from the app cache directory. It also re-checks any
 * earlier answer found in Quiz_testFragment.question_answer. Two listeners take answers: the
 * RadioGroup listener, and one listener shared by the four buttons. Each stores a letter a to d in
 * the shared array and calls nextTab, which selects the next tab or, after the fifth question,
 * calls QuizActivity.quizEndStart. The firstCheck flag decides whether a check event counts as an
 * answer.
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
import android.widget.CompoundButton;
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

public class Quiz_type2Fragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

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
    ImageView qImg, img1, img2, img3, img4;
    TextView question;
    RadioGroup radioGroup;
    /**
     * Index of both the question in quizTotalCon and its answer slot in question_answer; nextTab
     * compares currentpage + 1 with 5.
     */
    int currentpage; // 0~4
    /**
     * Read by both listeners: true means a check event is taken as an answer; false means the next
     * event only sets it back to true.
     */
    boolean firstCheck;
    private CCAlertTwoNoTitle exitDialog;

    public static Quiz_type2Fragment newInstance() {
        return new Quiz_type2Fragment();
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
        View rootView = inflater.inflate(R.layout.fragment_quiz_type2, container, false);
        context = inflater.getContext();
        pref = activity.getSharedPreferences(AShared.getInstance().userId, Activity.MODE_PRIVATE);

        // Read first, since every path and lookup below depends on it; the second tab gives 1, so
        // files are named q2*.png.
        currentpage = Quiz_testFragment.tabLayout.getSelectedTabPosition();

        Button exit = rootView.findViewById(R.id.quiz_type2_exit);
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

        question = rootView.findViewById(R.id.quiz_type2_q);

        rb1 = rootView.findViewById(R.id.quiz_choice1);
        rb2 = rootView.findViewById(R.id.quiz_choice2);
        rb3 = rootView.findViewById(R.id.quiz_choice3);
        rb4 = rootView.findViewById(R.id.quiz_choice4);
        radioGroup = rootView.findViewById(R.id.quiz_radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        qImg = rootView.findViewById(R.id.quiz_type2_img);
        img1 = rootView.findViewById(R.id.quiz_choice_img1);
        img2 = rootView.findViewById(R.id.quiz_choice_img2);
        img3 = rootView.findViewById(R.id.quiz_choice_img3);
        img4 = rootView.findViewById(R.id.quiz_choice_img4);

        // Every image shares the prefix cacheDir + folder + title + "/quiz/q" + (currentpage + 1).
        // When HighlightsUtils.TrecommendCd is not empty the folder is /Highlights/Assignment/,
        // else /Highlights/.
        String con_title = pref.getString("title", "");
        String con_type = "/Highlights/";
        if (!HighlightsUtils.TrecommendCd.equals(""))
            con_type = "/Highlights/Assignment/";

        // The question image needs the flag "Y" and an image field other than the literal text
        // "null"; otherwise the view is GONE.
        if (Quiz_startFragment.quizTotalCon.get(currentpage).getQuiz_img_yn().equals("Y") &&
                !Quiz_startFragment.quizTotalCon.get(currentpage).getQimg().equals("null")) {
            Bitmap qbm = BitmapFactory.decodeFile(QuizActivity.context.getCacheDir().getAbsolutePath() + con_type + con_title + "/quiz/q" + (currentpage + 1) + ".png");
            qImg.setImageBitmap(qbm);
        } else
            qImg.setVisibility(View.GONE);

        // Choice images add "-n" to the name, so choice 1 on page 0 loads q1-1.png. For choices 1
        // and 2 a missing image leaves the view as the layout has it, with nothing hidden.
        if (Quiz_startFragment.quizTotalCon.get(currentpage).getChoice_1_img_yn().equals("Y") &&
                !Quiz_startFragment.quizTotalCon.get(currentpage).getCimg1().equals("null")) {
            Bitmap bm = BitmapFactory.decodeFile(QuizActivity.context.getCacheDir().getAbsolutePath() + con_type + con_title + "/quiz/q" + (currentpage + 1) + "-1.png");
            img1.setImageBitmap(bm);
        }

        if (Quiz_startFragment.quizTotalCon.get(currentpage).getChoice_2_img_yn().equals("Y") &&
                !Quiz_startFragment.quizTotalCon.get(currentpage).getCimg2().equals("null")) {
            Bitmap bm = BitmapFactory.decodeFile(QuizActivity.context.getCacheDir().getAbsolutePath() + con_type + con_title + "/quiz/q" + (currentpage + 1) + "-2.png");
            img2.setImageBitmap(bm);
        }

        String q = (currentpage + 1) + ". " + Quiz_startFragment.quizTotalCon.get(currentpage).getQuiz();
        question.setText(q);
        Spannable spannable = (Spannable) question.getText();

        // Only the first '@' gets the blank image, because the ImageSpan covers just that one
        // character at its index.
        if (q.contains("@")) {
            int blankIndex = q.indexOf("@");
            Drawable blankDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.quiz_blank, null);
            blankDrawable.setBounds(0, 0, blankDrawable.getIntrinsicWidth(), blankDrawable.getIntrinsicHeight());
            spannable.setSpan(new ImageSpan(blankDrawable), blankIndex, blankIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The third choice is judged only by its image flag and field. If it has none, buttons and
        // images c and d are all hidden, so d never shows without c. INVISIBLE keeps their space.
        if (!Quiz_startFragment.quizTotalCon.get(currentpage).getChoice_3_img_yn().equals("Y") ||
                Quiz_startFragment.quizTotalCon.get(currentpage).getCimg3().equals("null")){
            rb3.setVisibility(View.INVISIBLE);
            rb4.setVisibility(View.INVISIBLE);
            img3.setVisibility(View.INVISIBLE);
            img4.setVisibility(View.INVISIBLE);
        } else {
            Bitmap bm = BitmapFactory.decodeFile(QuizActivity.context.getCacheDir().getAbsolutePath() + con_type + con_title + "/quiz/q" + (currentpage + 1) + "-3.png");
            img3.setImageBitmap(bm);

            // A missing fourth image hides only rb4; img4 keeps its visibility.
            if (!Quiz_startFragment.quizTotalCon.get(currentpage).getChoice_4_img_yn().equals("Y") ||
                    Quiz_startFragment.quizTotalCon.get(currentpage).getCimg4().equals("null"))
                rb4.setVisibility(View.INVISIBLE);
            else {
                Bitmap bm2 = BitmapFactory.decodeFile(QuizActivity.context.getCacheDir().getAbsolutePath() + con_type + con_title + "/quiz/q" + (currentpage + 1) + "-4.png");
                img4.setImageBitmap(bm2);
            }
        }

        Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(),
                R.drawable.quiz_answer_selector_icon, null);

        // firstCheck is cleared before the setChecked calls so the group listener they fire only
        // sets it back to true. The per-button listener is not attached yet, so it cannot fire
        // here. Each case then sets firstCheck to true itself and puts the marker icon at the end
        // of the restored button. An unknown stored value matches no case and leaves firstCheck
        // false.
        if (Quiz_testFragment.question_answer[currentpage] != null) {
            firstCheck = false;
            switch (Quiz_testFragment.question_answer[currentpage]){
                case "a":
                    rb1.setChecked(true);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    firstCheck = true;
                    rb1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case "b":
                    rb1.setChecked(false);
                    rb2.setChecked(true);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    firstCheck = true;
                    rb2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case "c":
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(true);
                    rb4.setChecked(false);
                    firstCheck = true;
                    rb3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case "d":
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(true);
                    firstCheck = true;
                    rb4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    break;
            }
        } else
            firstCheck = true;

        // Shared by all four buttons; it picks the case from buttonView's id, and isChecked is not
        // read. Each case checks only its own button, clears the other three, stores its letter
        // and calls nextTab.
        CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (firstCheck) {
                    switch (buttonView.getId()) {
                        case R.id.quiz_choice1:
                            rb1.setChecked(true);
                            rb2.setChecked(false);
                            rb3.setChecked(false);
                            rb4.setChecked(false);
                            Quiz_testFragment.question_answer[currentpage] = "a";
                            nextTab();
                            break;
                        case R.id.quiz_choice2:
                            rb1.setChecked(false);
                            rb2.setChecked(true);
                            rb3.setChecked(false);
                            rb4.setChecked(false);
                            Quiz_testFragment.question_answer[currentpage] = "b";
                            nextTab();
                            break;
                        case R.id.quiz_choice3:
                            rb1.setChecked(false);
                            rb2.setChecked(false);
                            rb3.setChecked(true);
                            rb4.setChecked(false);
                            Quiz_testFragment.question_answer[currentpage] = "c";
                            nextTab();
                            break;
                        case R.id.quiz_choice4:
                            rb1.setChecked(false);
                            rb2.setChecked(false);
                            rb3.setChecked(false);
                            rb4.setChecked(true);
                            Quiz_testFragment.question_answer[currentpage] = "d";
                            nextTab();
                            break;
                    }
                } else
                    firstCheck = true;
            }
        };

        // Attached only after the restore above, so these listeners see only later changes.
        rb1.setOnCheckedChangeListener(mCheckedChangeListener);
        rb2.setOnCheckedChangeListener(mCheckedChangeListener);
        rb3.setOnCheckedChangeListener(mCheckedChangeListener);
        rb4.setOnCheckedChangeListener(mCheckedChangeListener);

        return rootView;
    }

    /**
     * This does the same work as the per-button listener. It reads the checked id from radioGroup
     * rather than from checkedId.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The clearing of the other three buttons matches the per-button listener, so either path
        // leaves at most the chosen button checked.
        if (firstCheck) {
            switch (radioGroup.getCheckedRadioButtonId()){
                case R.id.quiz_choice1:
                    rb1.setChecked(true);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    Quiz_testFragment.question_answer[currentpage] = "a";
                    nextTab();
                    break;
                case R.id.quiz_choice2:
                    rb1.setChecked(false);
                    rb2.setChecked(true);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    Quiz_testFragment.question_answer[currentpage] = "b";
                    nextTab();
                    break;
                case R.id.quiz_choice3:
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(true);
                    rb4.setChecked(false);
                    Quiz_testFragment.question_answer[currentpage] = "c";
                    nextTab();
                    break;
                case R.id.quiz_choice4:
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(true);
                    Quiz_testFragment.question_answer[currentpage] = "d";
                    nextTab();
                    break;
            }
        } else
            firstCheck = true;
    }

    public void nextTab() {
        // currentpage runs 0 to 4, so answering index 4 makes this 5 and calls quizEndStart; any
        // earlier page selects tab currentpage + 1.
        int nextTab = currentpage + 1;
        if (nextTab == 5) {
            ((QuizActivity) getActivity()).quizEndStart();
        } else
            Quiz_testFragment.tabLayout.getTabAt(nextTab).select();
    }
}
