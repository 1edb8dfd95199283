/*
 * Drives the end-of-book quiz through UserSteps and AppDriver. Setup logs in and downloads book
 * 5102, then readToTheQuiz plays it nearly to the end, accepts the quiz offer and taps start. Each
 * test answers through answer(), then checks the screen, the portal rule's logs or the prefs.
 * Helpers read views from app.current, so after a screen change the tests settle or reassign it
 * before they look. Teardown finishes every screen the test started.
 */
package com.quavevik.highlightslibrarychina;

import static com.quavevik.highlightslibrarychina.UserSteps.click;
import static com.quavevik.highlightslibrarychina.UserSteps.message;
import static com.quavevik.highlightslibrarychina.UserSteps.pref;
import static com.quavevik.highlightslibrarychina.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.tabs.TabLayout;
import com.quavevik.highlightslibrarychina.fragments.Down_booksFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12: the quiz offered at the end of Frogs at Night (5102). Its questions: 1 and 2 have
 * picture choices, 4 has a blank ("@"); the right answers are c, a, a, b, d.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /** A portal of its own for each test: its logs start empty. */
    @Rule
    public final Portal portal = new Portal();
    AppDriver app;

    @Before
    public void logIn() throws Exception {
        app = UserSteps.logIn("pupil1", "read123");
        // The download counts as done once the book's sync pref is non-empty; the quiz tests start
        // from that state.
        UserSteps.download(app, UserSteps.BOOK_5102, () -> !pref("FrogsAtNightsync").isEmpty());
    }

    @After
    public void leave() {
        UserSteps.closeAll(app);
    }

    @Test
    public void theQuizIsScoredMarkedSentAndExplained() throws Exception {
        // Opening the quiz with Start shows question 1 in the picture layout, with an image in its
        // first choice.
        readToTheQuiz();
        assertEquals("1. Which one is a frog?", question().getText().toString());
        assertNotNull(((ImageView) app.current.findViewById(R.id.quiz_choice_img1)).getDrawable());
        // Choices 3, 2 and 1 are c, b and a. Against the key c, a, a, only question 2 is wrong.
        answer(R.id.quiz_choice3);
        answer(R.id.quiz_choice2);
        answer(R.id.quiz_choice1);
        // Question 4's text keeps its '@'. Exactly one ImageSpan is laid over that character to
        // draw the blank.
        Spanned blank = (Spanned) question().getText();
        ImageSpan[] spans = blank.getSpans(0, blank.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(blank.toString().indexOf('@'), blank.getSpanStart(spans[0]));
        // For questions 4 and 5 this answers b and a against b and d, so question 5 is wrong too.
        answer(R.id.quiz_choice2);
        answer(R.id.quiz_choice1);

        // Three right out of five gives 60. The offline test's two right give 40, which fits 20
        // per question.
        assertEquals("60", ((TextView) app.current.findViewById(R.id.quiz_score)).getText().toString());
        int[] marks = {R.drawable.quiz_check, R.drawable.quiz_wrong, R.drawable.quiz_check, R.drawable.quiz_check, R.drawable.quiz_wrong};
        int[] images = {R.id.quiz_answer_img1, R.id.quiz_answer_img2, R.id.quiz_answer_img3, R.id.quiz_answer_img4, R.id.quiz_answer_img5};
        for (int i = 0; i < 5; i++) {
            Drawable shown = ((ImageView) app.current.findViewById(images[i])).getDrawable();
            Drawable mark = ResourcesCompat.getDrawable(app.current.getResources(), marks[i], null);
            // Two loads of the same drawable resource are separate objects but share a
            // ConstantState, so comparing the states shows which mark each answer row holds.
            assertEquals("mark " + (i + 1), mark.getConstantState(), shown.getConstantState());
        }

        // The result reaches the portal asynchronously, so the test waits up to 3000 ms for
        // exactly one quiz log before reading its first item.
        assertTrue(app.until(() -> portal.logs("bookquizlog").size() == 1, 3000));
        JSONObject result = portal.logs("bookquizlog").get(0).getJSONArray("item").getJSONObject(0).getJSONObject("quiz_result");
        assertEquals("60", result.getString("sUserScore"));
        assertEquals("[\"c\",\"b\",\"a\",\"b\",\"a\"]", result.getJSONArray("sUserAnswer").toString());

        // The answer button's dialog shows question 4 with the right answer and the user's own.
        // Both are "b. bugs", since that question was answered right.
        click(app, R.id.quiz_btn_answer);
        assertTrue(app.saw("[4. Frogs catch ____ to eat.] [" + app.current.getString(R.string.dlg_quiz_right, "b. bugs")
                + "] [" + app.current.getString(R.string.dlg_quiz_mine, "b. bugs") + "]"));
        UserSteps.tapDialog(app, R.id.dlg_close);
        // End finishes the quiz. After settle, MainActivity is on top, not the reader the quiz was
        // opened from.
        click(app, R.id.quiz_btn_end);
        assertTrue(app.current.isFinishing());
        UserSteps.settle(app);
        assertTrue(app.onScreen(MainActivity.class));
    }

    @Test
    public void aQuestionOpensOnlyOnceTheOneBeforeIsAnswered() throws Exception {
        readToTheQuiz();
        TabLayout tabs = app.current.findViewById(R.id.tabs);
        // Index 3 is question 4. Its tab does not open while question 1 is unanswered, and neither
        // does the right arrow.
        tapTab(tabs, 3);
        assertEquals(0, tabs.getSelectedTabPosition());
        click(app, R.id.quiz_btn_right);
        assertEquals(0, tabs.getSelectedTabPosition());

        // Answering moves on to the next tab by itself.
        answer(R.id.quiz_choice3);
        assertEquals(1, tabs.getSelectedTabPosition());
        // Question 5's tab stays shut because question 2 is still unanswered.
        tapTab(tabs, 4);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("2. Where do frogs sit?", question().getText().toString());

        // Going back shows question 1 with its earlier choice still checked.
        click(app, R.id.quiz_btn_left);
        assertEquals("1. Which one is a frog?", question().getText().toString());
        assertTrue(((RadioButton) app.current.findViewById(R.id.quiz_choice3)).isChecked());
    }

    @Test
    public void leavingTheQuizAsksFirst() throws Exception {
        readToTheQuiz();
        // The exit asks with quiz_exist. dlg_second keeps the quiz open, and dlg_first finishes it
        // and uncovers the reader.
        click(app, R.id.quiz_type2_exit);
        assertEquals(text(app, R.string.quiz_exist), message(app.dialog()));
        UserSteps.tapDialog(app, R.id.dlg_second);
        assertFalse(app.current.isFinishing());

        click(app, R.id.quiz_type2_exit);
        UserSteps.tapDialog(app, R.id.dlg_first);
        assertTrue(app.current.isFinishing());
        UserSteps.settle(app);
        assertTrue(app.onScreen(ReadingActivity.class));
    }

    @Test
    public void aQuizStoredWithFewerThanFiveQuestionsDoesNotStart() throws Exception {
        // The quiz stored under quiz_5102 is cut to its first three questions. commit writes it
        // synchronously, so the quiz screen reads the shorter list.
        JSONArray stored = new JSONArray(pref("quiz_5102"));
        JSONArray three = new JSONArray();
        for (int i = 0; i < 3; i++) three.put(stored.get(i));
        pref().edit().putString("quiz_5102", three.toString()).commit();
        readToTheQuiz();
        // A quiz with fewer than five questions is refused with a toast, and the start button
        // stays on screen.
        assertTrue(app.saw("toast: " + text(app, R.string.quiz_not_exist)));
        assertTrue(app.current.findViewById(R.id.quiz_btn_start).isShown());
    }

    @Test
    public void aQuizTakenOfflineIsQueuedWithTheReadingAndSentWhenBackOnline() throws Exception {
        // The network goes off before the reading, so the quiz result cannot be posted.
        UserSteps.network(app, false);
        readToTheQuiz();
        // Choice 1 for every question answers a, a, a, a, a. Only questions 2 and 3 are right,
        // giving 40.
        for (int i = 0; i < 5; i++) answer(R.id.quiz_choice1);
        assertEquals("40", ((TextView) app.current.findViewById(R.id.quiz_score)).getText().toString());
        // Half a second lets the app queue the result in book_readRecode, marked online_yn "N",
        // with nothing sent.
        app.run(500);
        JSONObject queued = new JSONObject(pref("book_readRecode"))
                .getJSONArray("item").getJSONObject(0);
        assertEquals("N", queued.getJSONObject("quiz_result").getString("online_yn"));
        assertTrue(portal.logs("bookquizlog").isEmpty());

        click(app, R.id.quiz_btn_end);
        UserSteps.settle(app);
        // With the network back, tapping Home makes the app send the queued record, still scored
        // 40.
        UserSteps.network(app, true);
        UserSteps.tab(app, R.id.navigation_home);
        assertTrue(app.until(() -> portal.logs("bookquizlog").size() == 1, 3000));
        JSONObject sent = portal.logs("bookquizlog").get(0).getJSONArray("item").getJSONObject(0);
        assertEquals("40", sent.getJSONObject("quiz_result").getString("sUserScore"));
    }

    @Test
    public void turningTheDeviceKeepsTheScoreOnScreen() throws Exception {
        readToTheQuiz();
        for (int i = 0; i < 5; i++) answer(R.id.quiz_choice1);
        // recreate builds a new activity instance. The test picks it up from the static
        // QuizActivity.activity and adds it to started, so teardown finishes it too.
        app.current.recreate(); // the device is turned
        app.step();
        app.current = QuizActivity.activity;
        app.started.add(app.current);
        TextView score = app.current.findViewById(R.id.quiz_score);
        // A missing score view fails the assertion instead of throwing.
        assertEquals("40", score == null ? null : score.getText().toString());
    }

    /** Opens the book from the Downloads tab, plays its end, takes up the quiz offer and starts. */
    private void readToTheQuiz() {
        UserSteps.tab(app, R.id.navigation_Download);
        UserSteps.tapRow(Down_booksFragment.listview, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        UserSteps.settle(app);
        // Dragging to 0.8 of the track jumps near the end, and the end of playback brings the quiz
        // offer.
        UserSteps.drag((SeekBar) app.current.findViewById(R.id.mediacontroller_seekbar), 0.8f);
        assertTrue(app.until(() -> UserSteps.shown(text(app, R.string.quiz_now)) == 1, 6000));
        // dlg_first accepts the offer and opens QuizActivity.
        UserSteps.tapDialog(app, R.id.dlg_first);
        assertTrue(app.until(() -> app.onScreen(QuizActivity.class), 2000));
        UserSteps.settle(app);
        click(app, R.id.quiz_btn_start);
    }

    private TextView question() {
        TextView text = app.current.findViewById(R.id.quiz_type1_q);
        // Whichever of the two question views the current layout holds; quiz_type1_q is tried
        // first.
        return text != null ? text : app.current.findViewById(R.id.quiz_type2_q);
    }

    /**
     * The step after the click runs the app's posted work, so the next question is on screen
     * before the test reads it.
     */
    private void answer(int choice) {
        click(app, choice);
        app.step();
    }

    /**
     * Clicking the tab's own view sends the tap through the app's tab handling, instead of
     * selecting the tab directly.
     */
    private void tapTab(TabLayout tabs, int index) {
        tabs.getTabAt(index).view.performClick();
        app.step();
    }
}
