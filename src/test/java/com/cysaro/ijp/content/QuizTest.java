package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.QuizPagesActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.ijp.R;

import org.junit.Test;

public class QuizTest extends ContentTestSupport {

    private QuizPagesActivity startQuiz(String cid, String type, String title) throws Exception {
        VideoScreenActivity detail = openFromHome(cid, type, VideoScreenActivity.class);
        waitFor("detail shown", () -> visibleText(detail).contains(title), 10000);
        tap(detail, R.id.startSurveySection);
        return follow(QuizPagesActivity.class, 10000);
    }

    static void check(Activity a, String option) {
        ((CompoundButton) withText(a.getWindow().getDecorView(), option)).setChecked(true);
    }

    /** Goes to the last page and taps its button (Submit, or Close when reviewing). */
    private void tapLastPageButton(QuizPagesActivity quiz) {
        quiz.quizViewPager.setCurrentItem(quiz.quizViewPager.getAdapter().getCount() - 1, false);
        settle(200);
        tap(quiz, R.id.btnNext);
    }

    private void submit(QuizPagesActivity quiz) {
        tapLastPageButton(quiz);
        confirmDialog();
    }

    @Test
    public void takeAQuizAndGetTheScore() throws Exception {
        QuizPagesActivity quiz = startQuiz("510", "q", "Smart Shelf quiz");
        check(quiz, "Weight");
        check(quiz, "Low stock");
        check(quiz, "Misplaced item");
        Spinner dropdown = quiz.findViewById(R.id.spinner);
        dropdown.setSelection(0);
        settle(300);
        submit(quiz);
        DialogThemeActivity result = follow(DialogThemeActivity.class, 10000);
        assertEquals("You scored 3 out of 3", result.getIntent().getStringExtra("description"));
    }

    @Test
    public void practiceQuizAnswersCanBeReviewed() throws Exception {
        synchronized (backend.store) {
            for (com.google.gson.JsonObject c : backend.store.contents)
                if (c.get("cid").getAsString().equals("510")) c.addProperty("quiz_mode", "p");
        }
        QuizPagesActivity quiz = startQuiz("510", "q", "Smart Shelf quiz");
        check(quiz, "Colour");
        check(quiz, "Low stock");
        submit(quiz);
        DialogThemeActivity result = follow(DialogThemeActivity.class, 10000);
        assertEquals("You scored 1 out of 3", result.getIntent().getStringExtra("description"));
        tap(result, R.id.noSection);
        QuizPagesActivity review = follow(QuizPagesActivity.class, 10000);
        CompoundButton colour = (CompoundButton) withText(review.getWindow().getDecorView(), "Colour");
        CompoundButton weight = (CompoundButton) withText(review.getWindow().getDecorView(), "Weight");
        assertTrue(colour.isChecked());
        assertFalse(weight.isChecked() || colour.isClickable());
        // the last page's Close button ends the review
        tapLastPageButton(review);
        assertTrue(review.isFinishing());
    }

    @Test
    public void surveyWithoutAScoreIsThankedAsCompleted() throws Exception {
        QuizPagesActivity survey = startQuiz("511", "s", "Training feedback survey");
        first(survey.getWindow().getDecorView(), RatingBar.class).setRating(4);
        first(survey.getWindow().getDecorView(), EditText.class).setText("More role plays");
        submit(survey);
        DialogThemeActivity done = follow(DialogThemeActivity.class, 10000);
        assertEquals(survey.getString(R.string.survey_completed), done.getIntent().getStringExtra("description"));
        assertEquals("[{\"qtype\":\"rating\",\"o\":[\"4\"]},{\"qtype\":\"Sub\",\"o\":[\"More role plays\"]}]",
                responses("surveyWatched").get(0).get("options_selected").toString());
    }
}
