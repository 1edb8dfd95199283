package com.quavevik.highlightslibrarychina.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.Quiz;
import com.quavevik.highlightslibrarychina.fragments.Quiz_startFragment;
import com.quavevik.highlightslibrarychina.fragments.Quiz_testFragment;

/**
 * The quiz just taken, question by question: the right answer (Quiz_startFragment.quizTotalCon)
 * and the one chosen (Quiz_testFragment.question_answer), green when they match, red otherwise.
 * The caller stretches the window to full screen after show().
 */
public class CCAlertQuizAnswer extends Dialog {

    public CCAlertQuizAnswer(Activity activity, String bookTitle, String subTitle, View.OnClickListener closeListener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_quiz_answer);

        ((TextView) findViewById(R.id.dlg_quiz_title)).setText(bookTitle);
        TextView subTitleView = findViewById(R.id.dlg_quiz_subtitle);
        subTitleView.setText(subTitle);
        if (subTitle.equals("")) {
            subTitleView.setVisibility(View.GONE);
        }
        Button close = findViewById(R.id.dlg_close);
        close.setOnClickListener(closeListener);

        LinearLayout list = findViewById(R.id.dlg_quiz_list);
        for (int i = 0; i < Quiz_startFragment.quizTotalCon.size(); i++) {
            Quiz quiz = Quiz_startFragment.quizTotalCon.get(i);
            String chosen = Quiz_testFragment.question_answer[i];

            // "@" is the blank the quiz screens draw as an image.
            TextView question = new TextView(activity);
            question.setText((i + 1) + ". " + quiz.getQuiz().replace("@", "____"));
            question.setTextColor(Color.BLACK);
            question.setTypeface(null, Typeface.BOLD);
            question.setPadding(0, 24, 0, 8);
            list.addView(question);

            TextView right = new TextView(activity);
            right.setText(activity.getString(R.string.dlg_quiz_right, choiceText(quiz, quiz.getAnswer())));
            right.setTextColor(Color.DKGRAY);
            list.addView(right);

            TextView mine = new TextView(activity);
            mine.setText(activity.getString(R.string.dlg_quiz_mine, choiceText(quiz, chosen)));
            mine.setTextColor(quiz.getAnswer().equals(chosen) ? Color.rgb(0, 150, 0) : Color.RED);
            list.addView(mine);
        }
    }

    /**
     * "a" to "d" with the choice's text, e.g. "b. apple"; just the letter when the choice has no
     * text (an image choice).
     */
    private static String choiceText(Quiz quiz, String letter) {
        String text = "";
        if ("a".equals(letter)) {
            text = quiz.getChoice1();
        } else if ("b".equals(letter)) {
            text = quiz.getChoice2();
        } else if ("c".equals(letter)) {
            text = quiz.getChoice3();
        } else if ("d".equals(letter)) {
            text = quiz.getChoice4();
        }
        if (text.equals("") || text.equals("null")) {
            return letter;
        }
        return letter + ". " + text;
    }
}
